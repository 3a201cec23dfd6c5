package com.ixlalor.filemanager.utils;

import android.content.Context;
import android.os.Environment;

import com.ixlalor.filemanager.model.OPRootInfo;

import java.util.List;

/**
 * Where the program keeps its own folders on the internal storage, the roots of the internal
 * storage and the card, and the size texts split into number and unit.
 */
public class MediaStorageUtil {

    public static final String INTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String EXTERNAL_PATH = DocumentProviderUtil.EXTERNAL_PATH;

    public static final String FILEMANAGER_DIR = INTERNAL_PATH + "/.fileManager";

    public static final String DASH_DIR = FILEMANAGER_DIR + "/dash/";

    public static final String SAFE_DIR = FILEMANAGER_DIR + "/safe/";

    public static final String SAFE_DIR_FILES = SAFE_DIR + "files/";

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** The number of a size text ("1.5" of "1.5 GB"), in steps of 1000 as the system shows sizes. */
    public static String getOnlyFormatSize(long bytes) {
        double value = bytes;
        while (value >= 900) {
            value /= 1000;
        }
        return value < 10 && bytes >= 900 ? String.format("%.2f", value)
                : value < 100 && bytes >= 900 ? String.format("%.1f", value) : String.format("%.0f", value);
    }

    /** The unit of a size text ("GB" of "1.5 GB"). */
    public static String getOnlyFormatUnit(Context context, long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 900 && unit < UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        return UNITS[unit];
    }

    /** The folder's path below the storage root it is on ("tencent/MicroMsg"), null when on none. */
    public static String getFolderPath(Context context, String path) {
        for (String root : new String[]{INTERNAL_PATH, EXTERNAL_PATH}) {
            if (path != null && path.startsWith(root + "/")) {
                return path.substring(root.length() + 1);
            }
        }
        return null;
    }

    /** Whether the path lies on one of the roots (by their path). */
    public static boolean inStorageRoots(List<OPRootInfo> roots, String path) {
        if (roots == null || path == null) {
            return false;
        }
        for (OPRootInfo root : roots) {
            if (root.path != null && (path.equals(root.path) || path.startsWith(root.path + "/"))) {
                return true;
            }
        }
        return false;
    }
}
