/*
 * Holds a process-wide list cache that is set, read and cleared through static methods, and
 * broadcasts an album-changed intent so a gallery or cloud album app resyncs.
 */
package com.velvatra.common.utils;

import android.content.Context;
import android.content.Intent;

import com.oplus.filemanager.interfaze.privacy.CollectPrivacyUtils;

import java.util.ArrayList;

public abstract class SafeFileUtils {
    public static ArrayList cache;

    /**
     * Does nothing when no cache has been set; otherwise empties the shared list in place, which
     * every holder of it sees.
     */
    public static void clearCache() {
        ArrayList arrayList = cache;
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    public static ArrayList getCache() {
        return cache;
    }

    public static void notifyGalleryDbSync(Context context) {
        FileManagerLog.info("SafeUtils", "notifySyncGalleryDB");
        if (context != null) {
            Intent intent = new Intent();
            // From SDK 29 the broadcast targets the gallery package and action; below that it uses
            // the cloud action, and sets the cloud package only when CommonUtils.isApiAtLeast27()
            // holds, otherwise the broadcast is left implicit.
            if (VersionUtils.getSdkInt() >= 29) {
                intent.setPackage("com.coloros.gallery3d");
                CollectPrivacyUtils.collectPackageName("com.coloros.gallery3d");
                intent.setAction("coloros.intent.action.gallery3d.ALBUM_DATA_CHANGED");
            } else {
                if (CommonUtils.isApiAtLeast27()) {
                    intent.setPackage("com.coloros.cloud");
                    CollectPrivacyUtils.collectPackageName("com.coloros.cloud");
                }
                intent.setAction("com.coloros.cloud.action.ALBUM_DATA_CHANGED");
            }
            intent.putExtra("DATA", "ALL");
            intent.putExtra("TYPE", "sync_type_start_file_safe");
            context.sendBroadcast(intent);
        }
    }

    public static void setCache(ArrayList list) {
        cache = list;
    }
}
