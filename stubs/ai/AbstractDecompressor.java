package ai;

import android.content.Context;

/**
 * Stand-in for the client of the maker's AI capability service (outside code, can't be had), built
 * from a context, a flag and the capability version wanted; f() connects and g() releases. The
 * service is not on this device, so there is nothing to connect to or release.
 */
public class AbstractDecompressor {
    public AbstractDecompressor(Context context, boolean autoConnect, int version) {
    }

    public void f() {
    }

    public void g() {
    }
}
