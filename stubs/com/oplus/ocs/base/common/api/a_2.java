// Stand-in for the capability service client SDK's API descriptor (outside code, not served by a
// registry; the names are the SDK's minified ones the code calls): its client type, its options
// type and the builder that makes a client. Only the members called.
package com.oplus.ocs.base.common.api;

import android.content.Context;
import android.os.Looper;

import tj.ClientSettings;

public class a_2 {
    public interface e_2 {
    }

    public interface c_2 {
        interface a_3 extends c_2 {
        }
    }

    public abstract static class a_3 {
        public abstract e_2 a(Context context, Looper looper, ClientSettings clientSettings, Object options);
    }
}
