/*
 * Static helpers. One reports dark mode by masking the configuration's uiMode against fixed
 * values, and the other sets a view's force-dark permission.
 */
package app.ui.theme;

import android.content.Context;
import android.view.View;

public abstract class DarkModeUtils {
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }

    public static void allowForceDark(View view, boolean forceDarkAllowed) {
        view.setForceDarkAllowed(forceDarkAllowed);
    }
}
