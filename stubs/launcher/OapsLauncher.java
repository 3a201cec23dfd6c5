package launcher;

import android.content.Context;

import callback.OapsCallback;

/**
 * Stand-in for the app store SDK's (OAPS) request launcher, which can't be had: it answers as "no
 * app store". No entry is supported, and a sent request is answered with a failure code.
 */
public final class OapsLauncher {
    /** The response code a request gets when no app store takes it. */
    public static final int CODE_NO_APP_STORE = -1;

    private OapsCallback callback;

    private OapsLauncher() {
    }

    public static OapsLauncher getInstance() {
        return new OapsLauncher();
    }

    public static boolean isSupported(Context context, String entryId) {
        return false;
    }

    public OapsLauncher withContext(Context context) {
        return this;
    }

    public OapsLauncher withCallback(OapsCallback callback) {
        this.callback = callback;
        return this;
    }

    public OapsLauncher withScheme(String scheme) {
        return this;
    }

    public OapsLauncher withHost(String host) {
        return this;
    }

    public OapsLauncher withPath(String path) {
        return this;
    }

    public OapsLauncher withSourceId(String sourceId) {
        return this;
    }

    public OapsLauncher withEntryId(String entryId) {
        return this;
    }

    public OapsLauncher build() {
        return this;
    }

    public OapsLauncher send() {
        if (callback != null) {
            OapsCallback.OapsResponse response = new OapsCallback.OapsResponse();
            response.setCode(CODE_NO_APP_STORE);
            callback.onResponse(response);
        }
        return this;
    }

    public void release() {
        callback = null;
    }
}
