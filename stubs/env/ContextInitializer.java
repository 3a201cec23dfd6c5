// Stand-in for the ONet SDK's context holder (outside code, not served by a registry): keeps the
// application context for the SDK's checks of the ONet service.
package env;

import android.content.Context;

public final class ContextInitializer {
    private static Context context;

    private ContextInitializer() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
