/*
 * Starts a cloud upload of a fixed list of files. run looks up the cloud service name, makes sure
 * that app is enabled and then hands the files to a SendTask. The context is held weakly and
 * cleared after the hand-off or on destroy. After that, contextRef.get() returns null, so a later
 * run returns false without sending.
 */
package com.velvatra.fileoperate.clouddriver

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cloud.CloudServiceProvider
import com.velvatra.common.StringRes
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.KtAppUtils
import com.velvatra.fileoperate.share.SendTask
import app.fileaction.ActionNotifier
import app.filelist.FileItem2
import java.lang.ref.WeakReference

class FileActionCloudDriver(lifecycle: LifecycleOwner, files: List<FileItem2>, context: Context) : ActionNotifier(lifecycle) {

    /**
     * Copied from the caller's list, so later changes to that list do not change what is sent.
     */
    private val selectedFiles: ArrayList<FileItem2> = ArrayList(files)
    private var contextRef: WeakReference<Context> = WeakReference(context)
    override fun onDestroy() {
        contextRef.clear()
        super.onDestroy()
    }
    override fun run(): Boolean {
        val context = contextRef.get() ?: return false
        // With no injected provider, or a null name, an empty service name is passed on.
        val serviceName = Injector.injectFactory<CloudServiceProvider>()?.getServiceName(context) ?: ""
        val isAppEnabled = KtAppUtils.ensureAppEnabled(context, serviceName, StringRes.cloud_service_disable_message)
        if (isAppEnabled) {
            SendTask(contextRef, this, true).execute(selectedFiles, null)
            contextRef.clear()
            return true
        }
        // Reached when the service app is not enabled; no send task is started and the context is
        // kept.
        return false
    }
}
