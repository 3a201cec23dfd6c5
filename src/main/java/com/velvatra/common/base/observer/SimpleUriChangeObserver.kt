package com.velvatra.common.base.observer

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.MyApplication

/**
 * Calls [onChange] on the main thread whenever the content at a uri (or below it) changes, from
 * the call until the owner is destroyed.
 */
class SimpleUriChangeObserver private constructor(private val onChange: () -> Unit) :
    ContentObserver(Handler(Looper.getMainLooper())), DefaultLifecycleObserver {

    override fun onChange(selfChange: Boolean) {
        onChange()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        MyApplication.getAppContext().contentResolver.unregisterContentObserver(this)
        owner.lifecycle.removeObserver(this)
    }

    companion object {
        fun observe(owner: LifecycleOwner, uri: Uri, onChange: () -> Unit): SimpleUriChangeObserver {
            val observer = SimpleUriChangeObserver(onChange)
            MyApplication.getAppContext().contentResolver.registerContentObserver(uri, true, observer)
            owner.lifecycle.addObserver(observer)
            return observer
        }
    }
}
