package sync;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import callback.OneArgCallback;

/**
 * The cloud drive's upload, which the host app provides: files dropped on the cloud drive entry
 * are handed to it.
 */
public interface UploadController {
    /** Whether the cloud drive takes uploads straight from here. */
    boolean isSupported(final Context context);

    void upload(final Context context, final ArrayList<Uri> uris, final OneArgCallback callback);

    /** Uploads through the cloud drive's own screen, started from [activity]. */
    void uploadFromActivity(final Activity activity, final ArrayList<Uri> uris);
}
