// Stand-in for the ONet SDK's adapter of an app's ability callback to the older ONet service
// (outside code, not served by a registry): the binder handed to that service, holding the app's
// callback.
package com.oplus.onet.callback;

public class IAbilityCallbackExtendImpl extends IAbilityCallback.Stub {
    public final IAbilityCallback callback;

    public IAbilityCallbackExtendImpl(IAbilityCallback callback) {
        this.callback = callback;
    }
}
