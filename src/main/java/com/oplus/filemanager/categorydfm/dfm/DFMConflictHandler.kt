/*
 * Shows a dialog when DfmManager reports a connection conflict, and lets the user confirm it. The
 * handler registers itself with DfmManager in onCreate and unregisters in onDestroy, so it listens
 * only while the activity is alive. DfmManager calls accept with a conflict kind and a code, and
 * both are moved onto the main thread before a dialog is chosen. A positive click on any of the
 * three conflict dialogs calls DfmManager.confirmConflict.
 */
package com.oplus.filemanager.categorydfm.dfm

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.dfm.DfmManager
import dialogs.DialogHelper
import java.util.function.BiConsumer

class DFMConflictHandler(private val activity: AppCompatActivity) : BiConsumer< Int, Int >, DefaultLifecycleObserver {

    init {
        // addObserver replays lifecycle events up to the current state, so onCreate still runs if
        // this handler is built after the activity was created.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Bound to the looper of the constructing thread, so runOnMainThread reaches the main thread
     * only if this object is built there.
     */
    private val handler = Handler()
    private val clickListener = DialogInterface.OnClickListener { _, which ->
        if (which == -1) {
            DfmManager.confirmConflict()
        }
    }

    override fun accept(conflict: Int, whoseConflict: Int) {
        onConnectEvent(conflict, whoseConflict)
    }

    private fun onConnectEvent(conflict: Int, whoseConflict: Int) {
        runOnMainThread {
            // Other conflict kinds, and codes not listed in onConnectConflict, show no dialog.
            when (conflict) {
                1 -> {
                    onConnectConflict(whoseConflict)
                }

                2 -> {
                    onP2PUsed()
                }
            }
        }
    }

    fun onConnectConflict(whoseConflict: Int) {
        FileManagerLog.debugWithTag("DFMConflictHandler", "onConnectConflict: $whoseConflict")
        when (whoseConflict) {
            101, 102, 103, 104, 105 -> {
                DialogHelper.showMobileScreencastDialog(activity, clickListener)
            }

            201, 202 -> {
                DialogHelper.showWirelessScreencastDialog(activity, clickListener)
            }

            310, 311, 312, 320, 321, 330 -> {
                DialogHelper.showCrossScreenMirrorDialog(activity, clickListener)
            }
        }
    }

    fun onP2PUsed() {
        FileManagerLog.debugWithTag("DFMConflictHandler", "onP2PUsed")
        DialogHelper.showChannelOccupiedDialog(activity) { _, which ->
            FileManagerLog.debugWithTag(
                "DFMConflictHandler",
                "onP2PUsed: dialogClick -> $which"
            )
        }
    }

    fun runOnMainThread(run: Runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().thread)
            run.run()
        else
            handler.post(run)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        FileManagerLog.debugWithTag("DFMConflictHandler", "onCreate")
        DfmManager.registerListener(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        FileManagerLog.debugWithTag("DFMConflictHandler", "onDestroy")
        DfmManager.unregisterListener(this)
    }

}
