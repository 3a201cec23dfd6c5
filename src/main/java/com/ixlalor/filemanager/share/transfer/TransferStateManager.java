package com.ixlalor.filemanager.share.transfer;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of the FileDash sending service: sending while any peer's transfer runs; completed
 * when the last one ends, failed when one is cancelled.
 */
public class TransferStateManager {

    private static TransferStateManager instance;

    /** The peers (their addresses) whose transfer runs: each request of a peer is a new event. */
    private final Set<String> running = new HashSet<>();

    private TransferState state = TransferState.IDLE;

    private TransferStateManager() {
    }

    public static synchronized TransferStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new TransferStateManager();
        }
        return instance;
    }

    public synchronized TransferState getState() {
        return state;
    }

    public synchronized void setState(TransferState state) {
        this.state = state;
    }

    public synchronized void onStart(TransferEvent event) {
        running.add(event.getDevice());
        state = TransferState.TRANSMISSION;
    }

    public synchronized void onComplete(TransferEvent event) {
        running.remove(event.getDevice());
        if (running.isEmpty() && state == TransferState.TRANSMISSION) {
            state = TransferState.COMPLETED;
        }
    }

    public synchronized void onCancel(TransferEvent event) {
        running.remove(event.getDevice());
        if (state != TransferState.IDLE_EXIT) {
            state = TransferState.FAILURE;
        }
    }

    /** Tells the FileDash screens to show the current state (a CloseEvent of type 0). */
    public void notifyChanged() {
        EventBus.getDefault().post(new CloseEvent(0));
    }

    /** A new session: nothing running, waiting for a peer. */
    public synchronized void reset() {
        running.clear();
        state = TransferState.IDLE;
    }

    /** Back to waiting after a finished or failed transfer. */
    public synchronized void resetState() {
        if (running.isEmpty()) {
            state = TransferState.IDLE;
        }
    }

    /** The service ends: running transfers are forgotten. */
    public synchronized void release() {
        running.clear();
    }
}
