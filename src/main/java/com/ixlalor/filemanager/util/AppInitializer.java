package com.ixlalor.filemanager.util;

import android.content.Context;

import com.ixlalor.lib.app.AppContextHolder;

/**
 * The application's last start step: code without a context at hand gets the application's.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context app) {
        AppContextHolder.setContext(app);
    }
}
