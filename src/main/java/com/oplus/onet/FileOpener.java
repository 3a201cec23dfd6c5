package com.oplus.onet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.oplus.onet.callback.INearbyDevicesCallback;

import java.util.List;

/**
 * The ONet client chosen by {@link ONetSdk}: registers with the link service and asks it for
 * devices. Binding and its timeout run on {@link #handler}.
 */
public abstract class FileOpener {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True once the service (or the accessory framework) is set up for this client.
     */
    public boolean initialized = false;

    public abstract List getCachedDevices(Bundle config);

    public abstract void register(Context context, ConnectionDelegate delegate, LinkCallback linkCallback);

    public abstract void registerNearbyDevicesChanged(INearbyDevicesCallback callback);

    public abstract void unregisterNearbyDevicesChanged();
}
