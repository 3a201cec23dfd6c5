/*
 * Base for synergy clients, where subclasses supply the log tag, the type and startSynergy, which
 * listenEnableStateChange runs. A delegate registered through registerDelegate receives
 * enabled-state notices until release clears it.
 */
package synergy.client;

import android.content.Context;
import android.util.Log;

import synergy.api.SynergyClient;

public abstract class SynergyManagerBase implements SynergyClient {
    public Context context;
    public SynergyDelegate delegate;

    public abstract String getLogTag();

    public abstract int getType();

    public abstract void startSynergy();

    /** The client interface's name for startSynergy. */
    @Override
    public void listenEnableStateChange() {
        startSynergy();
    }

    public SynergyManagerBase(Context context) {
        this.context = context;
    }

    @Override
    public void registerDelegate(SynergyDelegate delegate) {
        Log.d(getLogTag(), "registerClientManagerDelegate");
        this.delegate = delegate;
    }

    @Override
    public void release() {
        this.delegate = null;
    }

    /**
     * Notifies the delegate when synergy is enabled, or when force is set even if it is disabled.
     * With no delegate registered, nothing is sent. For example, force false while disabled sends
     * nothing.
     */
    public void notifySynergyEnabled(boolean force) {
        boolean enable = isSynergyEnabled();
        Log.d(getLogTag(), "checkAndNotifySynergyEnabled isSynergyEnabled: " + enable);
        if ((force || enable) && this.delegate != null) {
            this.delegate.onSynergyEnabledChanged(enable);
        }
    }
}
