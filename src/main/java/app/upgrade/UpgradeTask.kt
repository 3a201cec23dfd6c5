/*
 * Installs an update package off the main thread with AsyncTask and shows a progress dialog that
 * cannot be cancelled while it works. The package path, plus "--wipe_data" when wipe is set, is
 * sent as the "files" list in a "callRecoveryUpdate" call to an OTA content provider; one URI is
 * tried, then the other. A false result, from missing info, no provider or an exception, dismisses
 * the dialog and shows a failure toast; a true result only dismisses it.
 */
package app.upgrade

import android.app.Activity
import android.content.ContentProviderClient
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.velvatra.common.MyApplication
import com.velvatra.common.StringRes
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ToastUtils
import dialog.ProgressDialogCompat
import storage2.StorageLocations

class UpgradeTask(private val activity: Activity) :
    AsyncTask<UpgradeInfo, Void, Boolean>() {
    private val progressDialog: AlertDialog?

    init {
        val dialog =
            ProgressDialogCompat(activity)
        dialog.setTitle(activity.getString(StringRes.system_update))
        progressDialog = dialog.create()
        // Back presses and outside touches cannot close the dialog, so it stays until
        // onPostExecute dismisses it.
        progressDialog?.setCancelable(false)
        progressDialog?.setCanceledOnTouchOutside(false)
    }

    private fun dismissDialog() {
        progressDialog?.dismiss()
    }

    override fun onPreExecute() {
        showDialog()
    }

    private fun showDialog() {
        // Shows nothing if the activity is finishing or the dialog is already on screen.
        if (activity != null && !activity.isFinishing && progressDialog != null && !progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    fun handleResult(result: Boolean) {
        dismissDialog()
        FileManagerLog.verboseWithTag(TAG, "result.booleanValue()=$result")
        if (!result) {
            ToastUtils.show(StringRes.verify_data_failed_local)
        }
    }

    fun installInBackground(vararg upgradeInfos: UpgradeInfo?): Boolean {
        // Only the first info is used; any others passed in are ignored.
        val result = installOtaPackageForR(upgradeInfos[0])
        return result
    }

    override fun doInBackground(vararg upgradeInfos: UpgradeInfo?): Boolean {
        return installInBackground(*upgradeInfos)
    }

    override fun onPostExecute(result: Boolean) {
        handleResult(result)
    }

    companion object {
        private const val TAG = "UpgradeTask"

        private fun installOtaPackageForR(otaInfo: UpgradeInfo?): Boolean {
            if (otaInfo == null) {
                FileManagerLog.verboseWithTag(TAG, "installOtaPackageForR INVALID OTA PATH")
                return false
            }
            val updateLocalPath = ArrayList<String?>()
            // The path comes first in the list; the wipe flag, when present, follows it.
            updateLocalPath.add(otaInfo.path)
            var client: ContentProviderClient? = null
            try {
                FileManagerLog.info(TAG, "installOtaPackageForR wipe = " + otaInfo.wipe)
                if (otaInfo.wipe) {
                    updateLocalPath.add("--wipe_data")
                }
                val callExtras = Bundle()
                callExtras.putStringArrayList("files", updateLocalPath)
                client = MyApplication.getContext().contentResolver
                        .acquireContentProviderClient(
                            StorageLocations.oplusOtaUri
                        )
                // Falls back to the second OTA URI only when the first yields no client.
                if (client == null) {
                    client = MyApplication.getContext().contentResolver
                            .acquireContentProviderClient(
                                StorageLocations.oppoOtaUri
                            )
                }
                if (client == null) {
                    return false
                }
                // True means the call returned without throwing; the Bundle it returns is not
                // read.
                client.call("callRecoveryUpdate", null, callExtras)
                return true
            } catch (e: Exception) {
                // Any exception, such as one thrown by the provider call, is logged and reported
                // as false.
                FileManagerLog.warnWithTag(TAG, "installOtaPackageForR error: $e")
                return false
            } finally {
                // Runs on every exit after a client was acquired, including the success return and
                // the exception path.
                if (client != null) {
                    client.close()
                }
            }
        }
    }
}
