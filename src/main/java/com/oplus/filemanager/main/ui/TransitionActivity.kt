/*
 * Routes an incoming intent to another screen and then finishes, showing no UI of its own. The
 * external-app action forwards to the remote Mac file view: on large pad screens through the
 * injected ActivityCallbacks with a JUMP_REMOTE_MAC flag, otherwise to SuperAppActivity. Any other
 * intent opens the recycle bin. It first checks the privacy password off the main thread and, when
 * verification is needed, launches the password screen through launcher. Its result decides
 * between opening the recycle bin and finishing. Both routing helpers log an entry-launch
 * statistic before finishing.
 */
package com.oplus.filemanager.main.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.activity.ActivityCallbacks
import app.compat.FeatureCompat
import app.compat.PrivacyPasswordSettingCompat
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.StatisticsUtils
import com.velvatra.common.utils.WindowUtils
import fileaction.FileActionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class TransitionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TransitionActivity"
    }

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * Any result other than RESULT_OK finishes without opening the recycle bin.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        FileManagerLog.debugWithTag(TAG, "launcher privacy password result " + it.resultCode)
        if (it.resultCode == Activity.RESULT_OK) {
            startRecycleBin()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.action == "oplus.intent.action.filemanager.EXTERNAL_APP") {
            startRemoteMacFile()
        } else {
            // The compat checks run on IO; launching and starting activities switch back to Main.
            lifecycleScope.launch(Dispatchers.IO) {
                // The password is demanded only when both compat checks return true.
                if (PrivacyPasswordSettingCompat.checkPrivacySettingPassword(this@TransitionActivity) &&
                    PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.appContext)
                ) {
                    withContext(Dispatchers.Main) {
                        launcher.launch(PrivacyPasswordSettingCompat.privacySettingPasswordIntent(this@TransitionActivity))
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        startRecycleBin()
                    }
                }
            }
        }
    }

    private fun startRemoteMacFile() {
        // Large pad screens route through the injected callbacks; small or non-pad screens go to
        // SuperAppActivity.
        val entryId: String? = if (!WindowUtils.isSmallScreen(this) && WindowUtils.isPadScreen(this)) {
            // The flag goes onto this activity's own intent, which is then forwarded whole.
            intent.putExtra("JUMP_REMOTE_MAC", true)
            // An injection failure is logged and leaves injector null, so nothing starts but the
            // activity still finishes.
            val injector = runCatching {
                Injector.inject<ActivityCallbacks>().value
            }.onFailure {
                FileManagerLog.errorWithTag("Injector", "inject has error:" + it.message)
            }.getOrNull()
            injector?.startActivityWith(this, intent)
            "main"
        } else {
            // Reuses the incoming intent, retargeting it by class name inside this package.
            intent.setClassName(packageName, "com.velvatra.superapp.ui.superapp.SuperAppActivity")
            startActivity(intent)
            "super_remote_file"
        }
        // entryId tells the statistic which of the two routes was taken.
        StatisticsUtils.statisticsEntryLaunch(this, "com.oplus.remotecontrol", "", entryId)
        finish()
    }

    private fun startRecycleBin() {
        // Tablets and folds go through the injected callbacks with a fresh JUMP_RECYCLE_BIN
        // intent; other devices hand off to the injected FileActionProvider.
        val viewMode: String? = if (!FeatureCompat.isNotTabletOrFold()) {

            val intent = Intent().apply {
                putExtra("JUMP_RECYCLE_BIN", true)
            }

            val injector = runCatching {
                Injector.inject<ActivityCallbacks>().value
            }.onFailure {
                FileManagerLog.errorWithTag("Injector", "inject has error:" + it.message)
            }.getOrNull()
            injector?.startActivityWith(this, intent)
            "main"
        } else {
            val injector = runCatching {
                Injector.inject<FileActionProvider>().value
            }.onFailure {
                FileManagerLog.errorWithTag("Injector", "inject has error:" + it.message)
            }.getOrNull()
            injector?.initialize(this)
            "recycleBin"
        }
        // viewMode records the route; the version pair's first element is passed even when the
        // pair is null.
        StatisticsUtils.statisticsEntryLaunch(this, FeatureCompat.getVersionPair()?.first, "", viewMode)
        finish()
    }
}
