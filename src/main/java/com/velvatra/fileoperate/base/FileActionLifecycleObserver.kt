package com.velvatra.fileoperate.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.fileaction.ActionNotifier as BaseFileAction

class FileActionLifecycleObserver(private val fileAction: BaseFileAction) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // On destroy, cancel the running action, then mark it destroyed and drop its callback.
        if (event == Lifecycle.Event.ON_DESTROY) {
            fileAction.cancel()
            fileAction.onDestroy()
            fileAction.release()
        }
    }
}
