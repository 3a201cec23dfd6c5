package com.velvatra.fileoperate.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import fileaction.BaseFileAction

class FileActionLifecycleObserver(private val fileAction: BaseFileAction) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // On destroy, cancel and drop the running job, then mark the action destroyed.
        if (event == Lifecycle.Event.ON_DESTROY) {
            fileAction.job?.cancel()
            fileAction.job = null
            fileAction.markDestroyed(true)
        }
    }
}
