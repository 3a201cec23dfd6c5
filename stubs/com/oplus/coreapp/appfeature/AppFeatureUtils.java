// Stand-in for the vendor SDK's com.oplus.coreapp.appfeature.AppFeatureUtils (outside code that
// can't be had): a stock device declares no app features, so every lookup answers its default.
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;

public final class AppFeatureUtils {
    private AppFeatureUtils() {
    }

    public static boolean isFeatureEnabled(ContentResolver resolver, String key) {
        return false;
    }

    public static boolean getBooleanFeature(ContentResolver resolver, String key, boolean def) {
        return def;
    }
}
