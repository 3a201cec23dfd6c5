/*
 * Manages a car synergy session over a bound remote service. startSynergy watches a global
 * casting-state setting, and isSynergyEnabled combines that setting with two content-provider
 * calls. open binds the service; onServiceConnected installs the two callback routers and signals
 * the delegate with onReady. The synergyService field is the shared state: it is non-null only
 * while connected, and closeInner clears it before unbinding.
 */
package synergy.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.oplus.synergy.api.ISynergyService;
import com.heytap.synergy.api.SynergyFileInfo;
import com.heytap.synergy.api.router.SynergyFileTransferCallbackRouter;
import com.heytap.synergy.api.router.SynergyResponseCallbackRouter;

import java.util.List;

import synergy.client.SynergyListener;
import synergy.client.SynergyManagerBase;
import device.RemoteFile;

/**
 * Binds to a service in "com.coloros.solleto". After the binding dies, it waits 2 s, rechecks the
 * casting state, and rebinds with a 2 s timeout armed.
 */
public class CarSynergyClient extends SynergyManagerBase {
    private final static String TAG = "CarSynergyClient";
    private final static long BIND_TIMEOUT_DELAY = 2 * 1000L;

    /**
     * The same instance is passed to bindService and unbindService, so unbinding refers to the
     * binding made in open.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            ServiceConnection.super.onBindingDied(name);
            Log.w(TAG, "onBindingDied: " + name);
            closeAndRetry();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            ServiceConnection.super.onNullBinding(name);
            // A null binder leaves nothing to use, so only the pending timeout is cancelled; the
            // delegate is not told.
            setBindTimeout(false);
            Log.w(TAG, "onServiceDisconnected: " + name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + name);
            // Cancelled first so a timeout firing later does not tear down this live connection.
            setBindTimeout(false);

            synergyService = ISynergyService.Stub.asInterface(service);
            if (synergyService != null) {
                try {
                    // The routers are registered rather than the app callbacks, so an app callback
                    // set before or after connecting is forwarded without registering again.
                    synergyService.registerFileTransferCallback(fileTransferCallback);
                    synergyService.registerResponseCallback(responseCallback);
                } catch (RemoteException e) {
                    Log.w(TAG, "register on service exception: ", e);
                }
                if (delegate != null) {
                    delegate.onReady();
                }
            } else {
                Log.e(TAG, "onServiceConnected but ISynergyService is null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: " + name);
            // Cleared first so isBound reports false from here on.
            synergyService = null;
            // While a recheck queued by closeAndRetry is waiting, a reconnect is expected, so both
            // the timeout cancel and onClose are skipped.
            if (hasPendingDelayCheck()) {
                Log.i(TAG, "onServiceDisconnected, but delay reconnect, not notify close");
                return;
            }
            setBindTimeout(false);
            if (delegate == null) {
                return;
            }
            delegate.onClose();
        }
    };

    /**
     * Kept as fields because removeCallbacks and hasCallbacks match by instance; a fresh method
     * reference each time would never match.
     */
    public final Runnable delayCheckTask = this::handleBindingDied;
    public final Runnable bindTimeoutTask = this::handleBindTimeout;

    /**
     * 监听车载状态
     */
    public final ContentObserver carStateObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "car connect state change");
            notifySynergyEnabled(true);
        }
    };

    /**
     * Non-null only between onServiceConnected and a disconnect or closeInner; isBound, the remote
     * calls and closeInner all test it.
     */
    public ISynergyService synergyService;
    public final Uri ocarUri = Uri.parse("content://com.oplus.ocar.OCarEntryProvider");
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These routers live as long as the client, so each new connection registers them again while
     * the stored app callback is kept.
     */
    public final SynergyFileTransferCallbackRouter fileTransferCallback =
            new SynergyFileTransferCallbackRouter();
    public final SynergyResponseCallbackRouter responseCallback = new SynergyResponseCallbackRouter();

    public CarSynergyClient(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getSynergyPackage() {
        return "com.coloros.solleto";
    }

    @Override
    public void startSynergy() {
        Log.d(TAG, "initEnabledListener");
        // Unregistering first keeps repeated startSynergy calls from registering the observer
        // twice.
        context.getContentResolver().unregisterContentObserver(carStateObserver);
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                "ucar_casting_state"), false, carStateObserver);
        notifySynergyEnabled(false);
    }

    @Override
    public boolean isSynergyEvent(MotionEvent event) {
        if (event == null) {
            Log.w(TAG, "isSynergyEvent event is null");
            return false;
        }
        final int deviceId = event.getDeviceId();
        Log.d(TAG, "isSynergyEvent deviceId: " + deviceId);
        // Inclusive range: 10009 and 10018 give true, 10019 gives false.
        return deviceId >= 10009 && deviceId <= 10018;
    }

    @Override
    public boolean isSynergyEnabled() {
        // A missing setting reads as 0; any value other than exactly 1 ends the check without
        // calling the provider.
        int value = Settings.Global.getInt(context.getContentResolver(),
                "ucar_casting_state", 0);
        if (value != 1) {
            return false;
        }

        boolean isCarConnect = false;
        boolean isSupportFileShare = false;
        try {
            BaseBundle result = context.getContentResolver().call(ocarUri, "getRunningMode",
                    null, null);
            // A null bundle yields mode -1, which counts as not connected.
            int mode = result != null ? result.getInt("mode") : -1;
            // Only modes 1001 and 1003 pass; e.g. 1002 returns false before the second provider
            // call.
            isCarConnect = mode == 1001 || mode == 1003;
            Log.d(TAG, "isSynergyEnabled isCarConnect: " + isCarConnect + ", mode: " + mode);
            if (!isCarConnect) {
                return false;
            }

            result = context.getContentResolver().call(ocarUri, "isSupportFileShare",
                    null, null);
            isSupportFileShare = result != null && result.getBoolean("supportFileShare");
            Log.d(TAG, "isSynergyEnabled isSupportFileShare: " + isSupportFileShare);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "isSynergyEnabled exception", e);
            return false;
        }
        return isSupportFileShare;
    }

    @Override
    public int openFileOnRemote(RemoteFile remoteFile) {
        // Returns -3 when not connected or when the remote call throws; otherwise it returns the
        // service's own result.
        if (synergyService == null) {
            Log.w(TAG, "openFileOnRemote mService is null");
            return -3;
        }
        Log.d(TAG, "openFileOnRemote: " + remoteFile);
        try {
            return synergyService.openFile(SynergyFileInfo.fromFileEntry(remoteFile));
        } catch (RemoteException e) {
            Log.w(TAG, "openFileOnRemote exception", e);
            return -3;
        }
    }

    @Override
    public void open() {
        // Without a delegate nobody would receive onReady, so no binding is attempted.
        if (delegate == null) {
            Log.d(TAG, "open not register SynergyClientManagerDelegate");
            return;
        }
        // isBound tests only the service field, so while a bind is still in progress another
        // bindService call is made with the same connection.
        if (!isBound()) {
            Intent intent = new Intent();
            intent.setAction("com.oplus.ocar.action.CAR_FILE_SHARE_SYNERGY");
            intent.setPackage("com.coloros.solleto");
            final boolean isSuccess = context.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            Log.d(TAG, "open bind car client: " + isSuccess);
        } else {
            Log.d(TAG, "open car client already bound");
            delegate.onReady();
        }
    }

    @Override
    public void close() {
        Log.d(TAG, "close isBind: " + isBound());
        // Cancels a queued recheck so a deliberate close is not followed by an automatic rebind.
        mainHandler.removeCallbacks(delayCheckTask);
        closeInner(true);
    }

    @Override
    public int dragFileOnRemote(List changeInfos) {
        if (synergyService == null) {
            Log.w(TAG, "dragFileOnRemote mService is null");
            return -3;
        }
        Log.d(TAG, "dragFileOnRemote: " + changeInfos);
        try {
            return synergyService.dragFiles(changeInfos);
        } catch (RemoteException e) {
            Log.w(TAG, "dragFileOnRemote exception", e);
            return -3;
        }
    }

    @Override
    public void registerFileTransferCallback(SynergyListener callback) throws RemoteException {
        Log.d(TAG, "registerFileTransferCallback");
        // The router keeps the callback even while unbound; onServiceConnected registers the
        // router later.
        fileTransferCallback.setAppCallback(callback);
        if (synergyService != null) {
            synergyService.registerFileTransferCallback(fileTransferCallback);
        }
    }

    @Override
    public void unregisterFileTransferCallback(SynergyListener callback) throws RemoteException {
        fileTransferCallback.setAppCallback(null);
        if (synergyService != null) {
            synergyService.unregisterFileTransferCallback(fileTransferCallback);
        }
    }

    public final void closeAndRetry() {
        setBindTimeout(false);
        boolean isEnabled = isSynergyEnabled();
        // While synergy is still enabled, teardown is silent (no unregister, no onClose) and a
        // recheck follows 2000 ms later. When it is disabled, the delegate gets onClose if the
        // service was connected.
        closeInner(!isEnabled);
        if (isEnabled) {
            mainHandler.removeCallbacks(delayCheckTask);
            mainHandler.postDelayed(delayCheckTask, 2000L);
        }
    }

    public final boolean hasPendingDelayCheck() {
        return mainHandler.hasCallbacks(delayCheckTask);
    }

    public final boolean isBound() {
        return synergyService != null;
    }

    /**
     * Runs on the main handler after closeAndRetry's delay. The timeout is armed before open, so a
     * bind that never connects is dropped after BIND_TIMEOUT_DELAY.
     */
    public final void handleBindingDied() {
        final boolean isEnabled = isSynergyEnabled();
        Log.d(TAG, "handleBindingDied delay check, isEnabled: " + isEnabled);
        if (isEnabled) {
            setBindTimeout(true);
            open();
        }
    }

    public final void handleBindTimeout() {
        final boolean isBind = isBound();
        Log.d(TAG, "bind timeout, isBind: " + isBind);
        if (isBind) {
            return;
        }
        // The service is null here, so closeInner takes its unbound branch and only unbinds;
        // isNotify has no effect on that path.
        closeInner(true);
    }

    public final void setBindTimeout(boolean isStart) {
        Log.d(TAG, "setBindTimeout: " + isStart);
        // Removing first keeps at most one timeout queued, and each new start restarts the full
        // delay.
        mainHandler.removeCallbacks(bindTimeoutTask);
        if (isStart) {
            mainHandler.postDelayed(bindTimeoutTask, BIND_TIMEOUT_DELAY);
        }
    }

    public void closeInner(boolean isNotify) {
        Log.d(TAG, "closeInner isBind: " + isBound() + ", isNotify: " + isNotify);
        // When unbound, only unbindService runs, releasing a pending or disconnected binding.
        if (!isBound()) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "closeInner unbind service exception", e);
            }
            return;
        }
        // The field is copied and cleared before the remote calls, so isBound is already false
        // while teardown runs.
        ISynergyService syncService = synergyService;
        synergyService = null;
        // With isNotify false the remote callbacks stay registered and the delegate hears nothing;
        // closeAndRetry passes false while a reconnect is expected.
        if (isNotify) {
            if (syncService != null) {
                try {
                    syncService.unregisterFileTransferCallback(fileTransferCallback);
                    syncService.unregisterResponseCallback(responseCallback);
                } catch (RemoteException e) {
                    Log.w(TAG, "closeInner unregister remote callback exception", e);
                }
            }
            if (delegate != null) {
                delegate.onClose();
            }
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not registered,
            // e.g. after an earlier unbind; the exception is logged and ignored.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "closeInner unbind service exception", e);
        }
    }
}
