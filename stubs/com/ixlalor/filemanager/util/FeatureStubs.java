package com.ixlalor.filemanager.util;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * Stands in for the maker's cloud disk service (the "cloud" tile, the upload menu item and the
 * upload of selected files), which can't be had: the service is never there, so the tile and the
 * menu item stay hidden and nothing is uploaded.
 */
public final class FeatureStubs {

    private FeatureStubs() {
    }

    /** Whether the cloud disk service is on the device. */
    public static boolean isFeatureEnabled(Context context) {
        return false;
    }

    /** Opens the cloud disk; without the service there is nothing to open. */
    public static void prepareFeature(Context context) {
    }

    /** Hands the files to upload to the cloud disk; without the service none is taken. */
    public static void notifyUrisChanged(Context context, List<Uri> uris) {
    }
}
