/*
 * Reads ignored scan paths from a read-only app database, stores per-category count and size
 * figures in preferences, parses video filter settings, and classifies integer category types by
 * exact value or by id range. loadIgnoredPaths fills a SparseArray with keys running from 0, and
 * isIgnoredPathWithType walks it by index to test a path's prefix. saveLastStatistics turns a type
 * code into a pair of preference keys and hands them to recordStatistics. The range checks are the
 * building blocks of the named predicates such as isSuperApp and isSameCategory.
 */
package app.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import app.compat.MediaStoreCompat;

import com.velvatra.common.StringRes;
import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.PreferenceUtils;
import com.velvatra.common.utils.VersionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class CategoryHelper {
    private static final String TAG_WITHOUT_PACKAGE_NAME = "CategoryHelper";

    /**
     * Each entry is lowercase and keeps its leading dot, e.g. ".pdf".
     */
    public static final String[] documentExtensions = {".doc", ".xls", ".ppt", ".pdf", ".ofd"};

    /**
     * Returns every ignored_path row whatever its category, or null when the context is null or
     * the database file is absent or empty. A query failure is only logged, so the caller then
     * gets the rows read before it, possibly an empty list.
     */
    public static List<String> getIgnoredCategoryPaths(Context context) {
        if (context == null) {
            return null;
        }
        // The database sits in the app's databases directory and takes its file name from a string
        // resource. File.length() is 0 for a missing file, so the check below catches both a
        // missing and an empty file.
        String path = VolumeEnvironment.buildAppDataPath(context, "databases", context.getResources().getString(
                StringRes.resourceFile));
        if (path != null && new File(path).length() > 0) {
            List<String> list = new ArrayList<>();
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(
                    path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = null;
            try {
                cursor = sqLiteDatabase.query("ignored_category_path",
                        new String[]{"ignored_path"}, null,
                        null, null, null, null);
                // moveToFirst is false on an empty table, which leaves the list empty rather than
                // null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String ignoredToScanPath = cursor.getString(0);
                        list.add(ignoredToScanPath);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FileManagerLog.errorWithTag(
                        TAG_WITHOUT_PACKAGE_NAME, e.getMessage());
            } finally {
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list;
        }

        FileManagerLog.errorWithTag(TAG_WITHOUT_PACKAGE_NAME, "original db not exist!");
        return null;
    }

    /**
     * Maps a type code to its count and size preference keys, e.g. type 4 to last_video_count and
     * last_video_size. A code without a case leaves the keys null, so nothing is logged or stored.
     * The size argument goes under the size key whatever the type.
     */
    public static void saveLastStatistics(int type, long count, long videoSizeInBytes) {
        String countKey = null;
        String fileSizeKey = null;
        String log_paprams = null;

        switch (type) {
            case 1:
                countKey = "last_image_count";
                fileSizeKey = "last_image_size";
                log_paprams = "image";
                break;

            case 2:
                countKey = "last_audio_count";
                fileSizeKey = "last_audio_size";
                log_paprams = "audio";
                break;

            case 4:
                countKey = "last_video_count";
                fileSizeKey = "last_video_size";
                log_paprams = "video";
                break;

            case 64:
                countKey = "last_download_count";
                fileSizeKey = "last_download_size";
                log_paprams = "download";
                break;

            case 512:
                countKey = "last_qq_count";
                fileSizeKey = "last_qq_size";
                log_paprams = "qq";
                break;

            case 16:
                countKey = "last_apk_count";
                fileSizeKey = "last_apk_size";
                log_paprams = "apk";
                break;

            case 12:
                countKey = "last_apk_eleven_count";
                fileSizeKey = "last_apk_eleven_size";
                log_paprams = "eleven";
                break;

            case 11:
                countKey = "last_apk_ten_count";
                fileSizeKey = "last_apk_ten_size";
                log_paprams = "ten";
                break;

            case 10:
                countKey = "last_apk_nine_count";
                fileSizeKey = "last_apk_nine_size";
                log_paprams = "nine";
                break;

            case 3:
                countKey = "last_doc_count";
                fileSizeKey = "last_doc_size";
                log_paprams = "doc";
                break;

            case 32:
                countKey = "last_compress_count";
                fileSizeKey = "last_compress_size";
                log_paprams = "compress";
                break;

            case 1008:
                countKey = "last_install_app_count";
                fileSizeKey = "last_install_app_size";
                log_paprams = "appManager";
                break;

            case 1024:
                countKey = "last_micromsg_count";
                fileSizeKey = "last_micromsg_size";
                log_paprams = "micromsg";
                break;

            default:
                break;
        }

        if (countKey != null) {
            FileManagerLog.debugWithTag(TAG_WITHOUT_PACKAGE_NAME, log_paprams + "|| count = " + count + "; size = " + videoSizeInBytes);
            recordStatistics(count, countKey, videoSizeInBytes, fileSizeKey);
        }
    }

    /**
     * Both values go into one map and are written to the "record" preferences with a single putAll
     * call.
     */
    public static void recordStatistics(long count, String countKey, long videoSizeInBytes, String fileSizeKey) {
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put(countKey, count);
        dataMap.put(fileSizeKey, videoSizeInBytes);
        PreferenceUtils.putAll("record", dataMap);
    }

    /**
     * Returns null for a null context or a missing or empty database file. Otherwise it returns a
     * SparseArray whose keys run 0, 1, 2 and so on in cursor order, which isIgnoredPathWithType
     * depends on when it reads entries by index. A failed query is logged and yields the entries
     * read before it.
     */
    public static SparseArray<String> loadIgnoredPaths(Context context, int categoryType) {
        if (context == null) {
            return null;
        }
        String path = VolumeEnvironment.buildAppDataPath(context, "databases", context.getResources().getString(StringRes.resourceFile));
        if (new File(path).length() <= 0) {
            FileManagerLog.errorWithTag(TAG_WITHOUT_PACKAGE_NAME, "setIgnoredPath original db not exist!");
            return null;
        }
        SparseArray<String> sparseArray = new SparseArray<>();
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(
                path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        try {
            // Paths ignored for the given category or for all categories (type 0)
            String selection = "category_type = " + categoryType + " OR category_type = 0";
            cursor = sqLiteDatabase.query("ignored_category_path",
                    new String[]{"ignored_path"}, selection,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int pos = 0;
                do {
                    String ignoredToScanPath = cursor.getString(0);
                    sparseArray.put(pos, ignoredToScanPath);
                    pos++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag(
                    TAG_WITHOUT_PACKAGE_NAME, e.getMessage());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return sparseArray;
    }

    /**
     * Parses one "key:value" entry, e.g. "video_filter_size_values:100" puts the Integer 100 under
     * that key. Only the first two parts of the split are used, so "a:b:c" reads a and b. Other
     * keys are ignored, a string without a colon does nothing, and a non-numeric value makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static void parseVideoFilterConfig(Map<String, Object> map, String config) {
        if (map == null || TextUtils.isEmpty(config)) {
            FileManagerLog.errorWithTag(TAG_WITHOUT_PACKAGE_NAME, "videoFilterConfigParser input param error !");
            return;
        }
        String[] configPairs = config.split(":");
        if (configPairs != null && configPairs.length > 1) {
            String key = configPairs[0];
            String value = configPairs[1];
            FileManagerLog.debugWithTag(TAG_WITHOUT_PACKAGE_NAME, "videoFilterConfigParser key = " + key + " value = " + value);
            if ("video_filter_size_values".equals(key) ||
                    "video_filter_duration_values".equals(key)) {
                map.put(key, Integer.parseInt(value));
            }
        }
    }

    /**
     * Returns an empty string for a null context and below SDK 30. From 30 on, it returns whatever
     * MediaStoreCompat appends to a fresh builder.
     */
    public static final String getAudioFilterCondition(Context context) {
        if (context == null) {
            FileManagerLog.errorWithTag(TAG_WITHOUT_PACKAGE_NAME,
                    "getAudioFilterCondition input param error !");
            return "";
        }
        String audioFilterCondition = "";
        if (VersionUtils.isSdkAtLeast30()) {
            StringBuilder mediaSelection = new StringBuilder();
            MediaStoreCompat.INSTANCE.appendCommonSelection(mediaSelection);
            return mediaSelection.toString();
        }

        return audioFilterCondition;
    }

    /**
     * Both bounds are exclusive: 4000000 itself is outside, and 4000001 through 4999999 are
     * inside.
     */
    public static boolean isTypeInRangeFourMillion(int type) {
        return (type > 4000000) && (type < 5000000);
    }

    /**
     * 3000001 through 3999999 are inside. 3000000 and 4000000 are not.
     */
    public static boolean isTypeInRangeThreeMillion(int type) {
        return (type > 3000000) && (type < 4000000);
    }

    /**
     * The lower bound is 1010000 rather than 1000000, so 1005000 is outside; only 1010001 through
     * 1999999 are inside.
     */
    public static boolean isTypeInRangeOneMillion(int type) {
        return (type > 1010000) && (type < 2000000);
    }

    /**
     * A storage category opened from a detail page: the remote device storages (the one-million
     * range), whose file page reads "fromDetail".
     */
    public static boolean isStorageCategoryType(int type) {
        return isTypeInRangeOneMillion(type);
    }

    /**
     * 5000000 itself falls in no range here; only 5000001 and above count.
     */
    public static boolean isTypeAboveFiveMillion(int type) {
        return (type > 5000000);
    }

    // The side list's names for the ranges: super apps, shortcut folders, labels
    public static boolean isSuperApp(int type) {
        return isTypeInRangeThreeMillion(type);
    }

    public static boolean isShortcutFolder(int type) {
        return isTypeInRangeFourMillion(type);
    }

    public static boolean isLabel(int type) {
        return isTypeAboveFiveMillion(type);
    }

    // Two types belong together when both fall into the same id range
    public static boolean isSameCategory(int typeA, int typeB) {
        // Only the three-million, four-million and above-five-million ranges are compared. 3000001
        // with 3999999 gives true and 3000001 with 4000001 gives false. Two equal
        // one-million-range types, such as 1500000 and 1500000, also give false.
        boolean isThreeMillion = isTypeInRangeThreeMillion(typeA) && isTypeInRangeThreeMillion(typeB);
        boolean isFourMillion = isTypeInRangeFourMillion(typeA) && isTypeInRangeFourMillion(typeB);
        boolean isFiveMillion = isTypeAboveFiveMillion(typeA) && isTypeAboveFiveMillion(typeB);
        return isThreeMillion || isFourMillion || isFiveMillion;
    }

    public static Boolean isType901(int type) {
        return type == 901;
    }

    public static Boolean isType2052Or2053(int type) {
        return type == 2052 || type == 2053;
    }

    /**
     * An exact match against four codes; 2054 also satisfies isType2054.
     */
    public static Boolean isApkRelatedType(int type) {
        return type == 1006 || type == 1007 ||
                type == 1009 || type == 2054;
    }

    public static Boolean isType2054(int type) {
        return type == 2054;
    }

    /**
     * Returns true for a null or empty path and false for a null SparseArray. Otherwise it
     * prepends pathPreFix to each entry, read by keys 0 up to size()-1, and tests whether path
     * starts with the result, lowercasing both sides with the default locale. For example, prefix
     * "/storage/emulated/0" with entry "/DCIM/.thumbnails" matches
     * "/storage/emulated/0/dcim/.thumbnails/a.jpg".
     */
    public static boolean isIgnoredPathWithType(String path, String pathPreFix, SparseArray<String> sparseArray) {
        if (TextUtils.isEmpty(path)) {
            FileManagerLog.warnWithTag(TAG_WITHOUT_PACKAGE_NAME, "path is empty");
            return true;
        }
        if (sparseArray != null) {
            for (int i = 0; i < sparseArray.size(); i++) {
                String toStartWithPath = pathPreFix + sparseArray.get(i);
                if (path.toLowerCase(Locale.getDefault())
                        .startsWith(toStartWithPath.toLowerCase(Locale.getDefault()))) {
                    FileManagerLog.verboseWithTag(TAG_WITHOUT_PACKAGE_NAME,
                            "isIgnoredPathWithType path = " + path);
                    return true;
                }
            }
        }
        return false;
    }
}
