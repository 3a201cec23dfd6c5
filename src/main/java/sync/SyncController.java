/*
 * Contract for a sync feature where every call takes a Context, and start also takes a syncAll
 * flag and a OneArgCallback.
 */
package sync;

import android.content.Context;

import callback.OneArgCallback;

public interface SyncController {
    boolean isEnabled(final Context context);

    void start(final Context context, final boolean syncAll,
            final OneArgCallback callback);

    void stop(final Context context);

    String getStatusText(final Context context);
}
