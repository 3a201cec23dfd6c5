/*
 * Base for clients whose synergy state comes from secure settings. startSynergy registers an
 * observer on the connect-state setting only when the support setting is 1, and each later change
 * calls notifySynergyEnabled(true). isSynergyEnabled reads that state, and isSynergyEvent accepts
 * input devices by id range.
 */
package synergy.api;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import synergy.client.SynergyManagerBase;

public abstract class LinkerSynergyClient extends SynergyManagerBase {
    public final ContentObserver linkObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(getLogTag(), "linker connect state change");
            notifySynergyEnabled(true);
        }
    };

    public LinkerSynergyClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSynergyEvent(MotionEvent event) {
        if (event == null) {
            Log.w(getLogTag(), "isSynergyEvent event is null");
            return false;
        }
        int deviceId = event.getDeviceId();
        Log.d(getLogTag(), "isSynergyEvent deviceId: " + deviceId);
        // The two ranges are adjacent, so together they accept ids 989 through 1008 inclusive; 988
        // and 1009 return false.
        if (deviceId >= 989 && deviceId <= 998) {
            return true;
        }
        if (deviceId >= 999 && deviceId <= 1008) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSynergyEnabled() {
        // A missing setting reads as -1; only states 1 and 2 count as enabled.
        int isConnected = Settings.Secure.getInt(context.getContentResolver(),
                "pc_connect_state", -1);
        Log.d(getLogTag(), "isSynergyEnabled connectState: " + isConnected);
        return isConnected == 1 || isConnected == 2;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void startSynergy() {
        Log.d(getLogTag(), "initEnabledListener");
        int state = Settings.Secure.getInt(context.getContentResolver(),
                "pc_connect_support", -1);
        if (state == 1) {
            context.getContentResolver().unregisterContentObserver(linkObserver);
            // true also delivers changes for URIs below the setting's URI.
            context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                    "pc_connect_state"), true, linkObserver);
            notifySynergyEnabled(false);
        } else {
            Log.d(getLogTag(), "init, not support linker connect");
        }
    }
}
