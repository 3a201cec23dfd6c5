package com.oplus.onet;

import com.oplus.onet.callback.IONetServiceExtend;

/**
 * Holds the extended service interface offered over an older ONet service.
 */
public final class ExtendServiceHolder {
    public IONetServiceExtend service;

    public abstract static class InstanceHolder {
        public static final ExtendServiceHolder INSTANCE = new ExtendServiceHolder();
    }
}
