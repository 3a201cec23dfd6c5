// Stand-in for the ONet SDK's binder callback INearbyDevicesCallback (outside code, not served by a registry). The
// ONet service that would call it is not on this device; only the type the client passes is here.
package com.oplus.onet.callback;

import android.os.IInterface;

public interface INearbyDevicesCallback extends IInterface {
}
