/*
 * A Handler base that holds its target only through a weak reference and passes each message,
 * together with the still-live target, to onMessage. release removes queued messages and drops the
 * reference.
 */
package com.velvatra.common.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class StaticHandler extends Handler {

    public WeakReference ref;

    public StaticHandler(Object target) {
        ref = new WeakReference(target);
    }

    public void onMessage(Message msg, Object target) {
    }

    public void release() {
        removeCallbacksAndMessages(null);
        final Reference ref = this.ref;
        if (ref != null) {
            ref.clear();
        }
        this.ref = null;
    }

    @Override
    public void handleMessage(Message msg) {
        final Reference ref = this.ref;
        Object target = ref == null ? null : ref.get();
        // Once release has run or the target has been collected, messages are dropped with a
        // warning, and onMessage is not called.
        if (target == null) {
            FileManagerLog.warnWithTag("StaticHandler", "ref.get is null.");
            return;
        }
        onMessage(msg, target);
        super.handleMessage(msg);
    }
}
