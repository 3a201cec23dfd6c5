/*
 * Variant of ONetSdkImpl chosen by ONetSdk for the lower platform versions. It reports no cached
 * devices. It registers without the base class's enable check or listener list: the LinkCallback
 * is wrapped and carried by a BindServiceTask, whose connection gives it to the extended link
 * manager.
 */
package com.oplus.onet;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.logging.Logger2;
import version.SdkVersionReporter;

public final class ONetSdkExtendImpl extends ONetSdkImpl {
    public static final int DEFAULT_VERSION = 0;

    @Override
    public final List getCachedDevices(Bundle config) {
        Logger2.warn("SdkONetImplExtend", "getCachedDevicesWithBundle() not supported!");
        return null;
    }

    /**
     * Stores the delegate in the static field shared with the base class. If a service is already
     * attached, onReady is called at once. Otherwise binding is queued on the handler. A null
     * linkCallback yields a null wrapper.
     */
    @Override
    public final void register(Context context, ConnectionDelegate delegate, LinkCallback linkCallback) {
        SdkVersionReporter.getInstance();
        Logger2.debug("SdkONetImplExtend", "register() ONetSdkVersion=14.4.60");
        this.context = context.getApplicationContext();
        ONetSdkImpl.delegate = delegate;
        if (this.service != null) {
            Logger2.debug("SdkONetImplExtend", "open callback now");
            try {
                delegate.onReady();
            } catch (Exception e) {
                Logger2.debug("SdkONetImplExtend", "register: Exception:" + e.toString());
            }
        } else {
            Logger2.debug("SdkONetImplExtend", "getLinkCallbackExtend :linkCallback=" + linkCallback);
            LinkCallbackWrapper cb = linkCallback == null ? null : new LinkCallbackWrapper(linkCallback);
            this.handler.post(new BindServiceTask(this, delegate, cb));
        }
    }

    public abstract static class ONetSdkExtendImplHolder {
        public static final ONetSdkExtendImpl INSTANCE = new ONetSdkExtendImpl();
    }
}
