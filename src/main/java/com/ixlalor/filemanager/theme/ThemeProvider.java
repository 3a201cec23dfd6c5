package com.ixlalor.filemanager.theme;

import android.app.Activity;
import android.support.annotation.StyleRes;

/**
 * The interface of all themes provider.
 */
public interface ThemeProvider {

    /**
     * Get the application theme.
     *
     * @return application theme
     */
    @StyleRes
    int getThemeRes();

    /**
     * Apply the theme for the specified activity.
     *
     * @param activity activity
     */
    void applyTheme(Activity activity);
}
