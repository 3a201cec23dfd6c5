package com.ixlalor.filemanager.util;

import android.content.Context;

import com.ixlalor.lib.app.AppContextHolder;

/**
 * The application's last start step: code without a context at hand gets the application's, which
 * carries the manifest's application theme (ThemeColorRes resolves its colors from it).
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context app) {
        int theme = app.getApplicationInfo().theme;
        if (theme != 0) {
            app.setTheme(theme);
        }
        AppContextHolder.setContext(app);
    }
}
