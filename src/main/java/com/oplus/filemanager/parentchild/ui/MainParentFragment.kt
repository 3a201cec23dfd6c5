package com.oplus.filemanager.parentchild.ui

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.filelist.BaseVMFragment
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.StatisticsUtils
import app.compat.PrivacyPasswordSettingCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import questionnaire.QuestionnaireService
import superapp.SuperAppService

internal class MainParentFragment : BaseVMFragment() {

    private val questionnaire: QuestionnaireService? by lazy {
        InjectorUtils.injectFactory<QuestionnaireService>()
    }

    private val superApp: SuperAppService? by lazy {
        InjectorUtils.injectFactory<SuperAppService>()
    }

    private fun startStoragePanelObserver(deferredUiState: Lifecycle.State) {
        lifecycleScope.launch {
            // The block restarts each time the view reaches this state and is cancelled when it
            // drops below, so the view model is looked up again on every restart.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(deferredUiState) {
                val viewModel = getCategoryViewModel()
                // Without a view model or flow this round collects nothing; the next entry into
                // the state tries again.
                val uiStateFlow = viewModel?.getCategoryUiStateFlow() ?: return@repeatOnLifecycle
                uiStateFlow.collect(
                    StorageItemsCollector(this@MainParentFragment)
                )
            }
        }
    }

    private fun scheduleShortcutRefresh() {
        lifecycleScope.launch {
            runDelayed(350L) {
                // Either reload is skipped when its view model is null.
                getCategoryViewModel()?.loadShortcutFolders()
                getLabelViewModel()?.reloadLabels()
            }
        }
    }

    private fun getMainHostActivity(): BaseVMActivity? = activity as? BaseVMActivity

    private suspend fun checkPrivacyThenNavigate(activity: BaseVMActivity, route: Int, bundle: Bundle?) {
        // The password page is shown only when a password is set and the verification state asks for it
        val needPrivacy = PrivacyPasswordSettingCompat.checkPrivacySettingPassword(activity) &&
            PrivacyPasswordSettingCompat.isRecentlyDeletedPrivacyVerified(MyApplication.getAppContext())
        // Navigation and the password launcher run on the main thread, whatever dispatcher the
        // check ran on.
        withContext(Dispatchers.Main) {
            if (!needPrivacy) {
                navigateTo(route, bundle)
            } else {
                StatisticsUtils.trackEvent(getMainHostActivity(), "", "privacy_pwd", "main")
                getPrivacyLauncher().launch(PrivacyPasswordSettingCompat.privacySettingPasswordIntent(activity))
            }
        }
    }
}
