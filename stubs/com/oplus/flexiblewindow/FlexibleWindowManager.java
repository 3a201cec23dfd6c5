// Stand-in for com.oplus.flexiblewindow.FlexibleWindowManager (the vendor's flexible-window platform SDK,
// not served). Without that system feature no activity suits a flexible window and no window is flexible.
package com.oplus.flexiblewindow;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.res.Configuration;
import android.os.Bundle;

public final class FlexibleWindowManager {
    private static final FlexibleWindowManager INSTANCE = new FlexibleWindowManager();

    private FlexibleWindowManager() {
    }

    public static FlexibleWindowManager getInstance() {
        return INSTANCE;
    }

    public static boolean isFlexibleActivitySuitable(Configuration configuration) {
        return false;
    }

    /** The start options with the flexible-window extras added. */
    public Bundle setExtraBundle(ActivityOptions options, Bundle extraBundle) {
        Bundle bundle = options == null ? new Bundle() : options.toBundle();
        if (extraBundle != null) {
            bundle.putAll(extraBundle);
        }
        return bundle;
    }

    /** -1: the activity is in no flexible window. */
    public int getFlexibleWindowState(Activity activity) {
        return -1;
    }
}
