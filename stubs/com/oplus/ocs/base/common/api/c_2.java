// Stand-in for the capability service client SDK's base client (outside code, not served by a
// registry; the name is the SDK's minified one the code extends). The capability service is not on
// this device: a client is made on the caller's looper and connects to nothing.
package com.oplus.ocs.base.common.api;

import android.content.Context;
import android.os.Looper;

public abstract class c_2 implements a_2.e_2 {
    public c_2(Context context, Looper looper) {
    }

    public abstract String getClientName();
}
