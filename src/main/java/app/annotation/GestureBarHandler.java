package app.annotation;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system's navigation mode for one activity (attach/detach) and tells its listener
 * when gesture navigation is switched on or off. A navigation_mode of 2 is gesture navigation.
 */
public class GestureBarHandler {
    private static final String NAVIGATION_MODE = "navigation_mode";
    private static final int MODE_GESTURE = 2;

    public interface GestureBarListener {
        void onNavigationBarModeChanged(boolean gestureBarMode);
    }

    private final Context context;
    private final GestureBarListener listener;
    private final ContentObserver observer;
    private boolean attached;

    public GestureBarHandler(Handler handler, Context context, GestureBarListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                if (GestureBarHandler.this.listener != null) {
                    GestureBarHandler.this.listener.onNavigationBarModeChanged(isGestureBarMode(GestureBarHandler.this.context));
                }
            }
        };
    }

    public void attach(Activity activity) {
        if (attached) {
            return;
        }
        Uri uri = Settings.Secure.getUriFor(NAVIGATION_MODE);
        activity.getContentResolver().registerContentObserver(uri, false, observer);
        attached = true;
    }

    public void detach(Activity activity) {
        if (!attached) {
            return;
        }
        activity.getContentResolver().unregisterContentObserver(observer);
        attached = false;
    }

    public static boolean isGestureBarMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_MODE, 0) == MODE_GESTURE;
    }

    /** Whether the navigation bar with its buttons is shown, that is gesture navigation is off. */
    public static boolean isNavigationBarVisible(Context context) {
        return !isGestureBarMode(context);
    }
}
