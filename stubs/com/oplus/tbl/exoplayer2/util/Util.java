// Stand-in for the TBL player's (the device maker's media player library, not served by a registry)
// helpers: whether a uri names a local file (no scheme, or the file scheme).
package com.oplus.tbl.exoplayer2.util;

import android.net.Uri;
import android.text.TextUtils;

public final class Util {
    private Util() {
    }

    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }
}
