/*
 * Stores one privacy record for each record call, choosing the thread for the database insert by
 * where the call comes from.
 */
package app.privacy.collect

import android.os.Looper
import com.oplus.filemanager.interfaze.privacy.PrivacyCollector
import com.oplus.filemanager.provider.CollectPrivacyHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PrivacyRecorder: PrivacyCollector {

    override fun record(category: String, content: String?) {
        // Keep the database write off the main thread
        if (isMainThread()) {
            // On the main thread the insert goes to an IO coroutine and record returns at once;
            // elsewhere it runs synchronously on the caller's thread.
            MainScope().launch(Dispatchers.IO) {
                CollectPrivacyHelper.insertItem(category, content)
            }
        } else {
            CollectPrivacyHelper.insertItem(category, content)
        }
    }

    fun isMainThread() = (Thread.currentThread() == Looper.getMainLooper().thread)
}
