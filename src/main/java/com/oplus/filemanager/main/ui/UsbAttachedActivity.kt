/*
 * Reacts to a USB attach by opening the file manager, then finishes at once. Nothing is launched
 * while MainActivity reports launches blocked or the device is not provisioned. The target is
 * ExportMainActivity when StorageUtils reports support, and MainActivity otherwise. Errors are
 * only logged.
 */
package com.oplus.filemanager.main.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.StorageUtils

class UsbAttachedActivity : Activity() {

    companion object {
        private const val TAG = "UsbAttachedActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (!MainActivity.isLaunchBlocked()) {
                // if not complete setup wizard, do nothing
                if (Settings.Global.getInt(contentResolver, Settings.Global.DEVICE_PROVISIONED, 0) == 1) {
                    val launchIntent = if (StorageUtils.isDeviceSupported()) {
                        Intent(this, ExportMainActivity::class.java).apply {
                            // CLEAR_TOP removes activities above an existing instance of the
                            // target instead of stacking a new one over them.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                    } else {
                        Intent(this, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        }
                    }
                    startActivity(launchIntent)
                }
            }
        } catch (e: Exception) {
            FileManagerLog.errorWithTag(TAG, "onCreate has error: ${e.message}")
        } finally {
            // Runs on every path, so the activity never stays open, even when a check throws.
            finish()
        }
    }
}
