/*
 * Persists app settings and small lists in Android SharedPreferences, spread over several named
 * preference files: per-category sort orders, safe-box flags, wifi hotspot details, UI toggles and
 * terms acceptance. Nothing is cached in fields, and each call opens the preference file named by
 * its constants to read or write there. List values (recent history per category, favorites and
 * the fd file list) are stored as Java-serialized lists encoded to Base64 strings through
 * serializeList and deserializeList. Their add and remove methods read the whole list, change it
 * and write it back whole. Password storage is delegated to PasswordUtils, while this class keeps
 * only related flags, and writes made here use apply, so they return before reaching disk, except
 * clearSafeBox, which uses commit.
 */
package com.ixlalor.filemanager.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.ixlalor.filemanager.safebox.PasswordUtils;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.SortOrder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Used only through static members; no method depends on an instance.
 */
public class SharePreferenceUtil {
    /**
     * CLASS_SORT_MODE_KEY, FILE_SORT_MODE_KEY, SAFE_BOX_KEY, HISTORY_FILE_KEY, FD_FILES_KEY and
     * FAVORITE_FILE_KEY name preference files passed to getSharedPreferences, not entries inside
     * them; every per-category sort mode lives in this one file.
     */
    private static final String CLASS_SORT_MODE_KEY = "class_sort_preference";
    private static final String FILE_SORT_MODE_KEY = "file_sort_preference";
    private static final String SAFE_BOX_KEY = "safe_box_preference";
    /**
     * Entry in the SAFE_BOX_KEY file, read as false when absent.
     */
    private static final String SAFE_BOX_FINGER_USER = "safebox_user_finger_dialog";
    private static final String HISTORY_FILE_KEY = "history_file_preference";
    private static final String FD_FILES_KEY = "fd_files_preference";
    private static final String FAVORITE_FILE_KEY = "favorite_file_preference";
    /**
     * Entry names inside the CLASS_SORT_MODE_KEY file, one per category that has a stored sort
     * order; Picture and Large have none.
     */
    private static final String SORT_APK_KEY = "apk_sort_mode";
    private static final String SORT_ZIP_KEY = "zip_sort_mode";
    private static final String SORT_VIDEO_KEY = "video_sort_mode";
    private static final String SORT_MUSIC_KEY = "music_sort_mode";
    private static final String SORT_DOWN_KEY = "down_sort_mode";
    private static final String SORT_DOC_KEY = "doc_sort_mode";
    private static final String SORT_FAVORITE_KEY = "favorite_sort_mode";
    /**
     * Entry in the FILE_SORT_MODE_KEY file, which also holds SAFE_BOX_SORT_MODE, so the two orders
     * are stored side by side but independently.
     */
    private static final String SORT_MODE_KEY = "sort_mode";
    /**
     * Entry in the FD_FILES_KEY file holding the Base64 string of the serialized fd file list.
     */
    private static final String FILE_LIST_KEY = "file_list_key";
    /**
     * Entry in the FAVORITE_FILE_KEY file holding the serialized favorites list.
     */
    private static final String FAVORITE_FILE_KEY_LIST = "favorite_files";
    private static final String SAFEBOX_TURNED_OFF_KEY = "safebox_turned_off";
    private static final String SAFEBOX_MIGRATED_VERSION_KEY = "safebox_migrated_version";
    /**
     * Entry in the SAFE_BOX_KEY file; its reader defaults to true when absent.
     */
    private static final String SHOW_HIDEN_FINGER = "show_hidden_finger";
    /**
     * These entries and CLIENT_SSID_KEY all live in the WIFI_SSID_PREFERENCE file.
     */
    private static final String SERVER_AP_TYPE_SSID_KEY = "server_ap_type_ssid_key";
    private static final String SERVER_AP_NAME_SSID_KEY = "server_ap_name_ssid_key";
    private static final String SERVER_AP_PASSWORD_SSID_KEY = "server_ap_password_ssid_key";
    private static final String SERVER_AP_ENABLED_KEY = "server_ap_enabled_key";
    private static final String CLIENT_SSID_KEY = "client_ssid_key";
    /**
     * Names the file that holds MARK_COUNT_KEY and MARK_TIME_KEY.
     */
    private static final String PASSWORD_ERROR_TAG = "password_error_tag";
    private static final String MARK_COUNT_KEY = "mark_count_key";
    private static final String MARK_TIME_KEY = "mark_time_key";
    /**
     * Names the file that holds the single PHONE_DATA_KEY flag.
     */
    private static final String PHONE_DATA_STATE = "phone_data_state";
    private static final String PHONE_DATA_KEY = "phone_data_key";

    private static final String WIFI_SSID_PREFERENCE = "wifi_ssid_preference";

    private static final String SHOW_HIDDEN_FILES_PREFERENCE = "show_hidden_files_preference";

    private static final String SHOW_HIDDEN_FILES = "show_hidden_files";

    private static final String FILTER_SMALL_PHOTO_PREFERENCE = "filter_small_photo_preference";

    private static final String FILTER_SMALL_PHOTO = "filter_small_photo";

    private static final String AP_NAME_PREFERENCE = "ap_name_preference";

    private static final String AP_NAME_KEY = "ap_name_key";

    private static final String AP_OPENED_BY_FILE_DASH_PREFERENCE = "ap_opened_by_file_dash_preference";

    private static final String AP_OPENED_BY_FILE_DASH_PREFERENCE_KEY = "ap_opened_by_file_dash_preference_key";

    /**
     * One file shared by both confirm flags, terms acceptance and SDK_UUID.
     */
    private static final String COMMON_PREFERENCE = "common_preference";

    private static final String NOT_SHOW_FILE_DASH_CONFIRM = "not_show_file_dash_confirm";

    private static final String NOT_SHOW_SMART_CLEAN_CONFIRM = "not_show_smart_clean_confirm";

    private static final String ACCEPT_TERMS_OF_SERVICE = "accept_terms_of_service";

    private static final String SDK_UUID = "sdk_uuid";

    /**
     * A file of its own, so setLastMarkTime never changes MARK_TIME_KEY in the PASSWORD_ERROR_TAG
     * file.
     */
    private static final String LAST_MARK_TIME_PREFERENCE = "last_mark_time_preference";

    private static final String LAST_MARK_TIME = "last_mark_time";

    /**
     * Each private category getter reads its own entry of the CLASS_SORT_MODE_KEY file and falls
     * back to the int value of SortOrder.DATE_DESC until setSortMode stores one for that category.
     */
    private static int getApkSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_APK_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getZipSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_ZIP_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getVideoSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_VIDEO_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getMusicSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_MUSIC_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getDownSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_DOWN_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getDocSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_DOC_KEY, SortOrder.DATE_DESC.getValue());
    }

    private static int getFavoriteSortMode(final Context context) {
        return context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_FAVORITE_KEY, SortOrder.DATE_DESC.getValue());
    }

    /**
     * The general file-list order; unlike the category orders it defaults to NAME_ASC and is kept
     * in the FILE_SORT_MODE_KEY file.
     */
    public static int getFileSortMode(final Context context) {
        return context.getSharedPreferences(FILE_SORT_MODE_KEY, Context.MODE_PRIVATE).getInt(SORT_MODE_KEY, SortOrder.NAME_ASC.getValue());
    }

    /**
     * Maps a category to its sort order. A null type returns DATE_DESC without touching
     * preferences; Picture stays DATE_DESC because it has no stored entry, Large always gives
     * SIZE_DESC, and any category not named in the switch keeps the DATE_DESC start value. For
     * example, Video reads SORT_VIDEO_KEY and, before any write, also yields DATE_DESC.
     */
    public static int getSortMode(final Context context, final MediaCategories.Category type) {
        int sortMode = SortOrder.DATE_DESC.getValue();
        if (type == null) {
            return sortMode;
        }
        switch (type) {
            case Picture:
                break;
            case Video:
                sortMode = getVideoSortMode(context);
                break;
            case Music:
                sortMode = getMusicSortMode(context);
                break;
            case Favorite:
                sortMode = getFavoriteSortMode(context);
                break;
            case Zip:
                sortMode = getZipSortMode(context);
                break;
            case Apk:
                sortMode = getApkSortMode(context);
                break;
            case Doc:
                sortMode = getDocSortMode(context);
                break;
            case Down:
                sortMode = getDownSortMode(context);
                break;
            // A fixed value, not a stored one: setSortMode ignores Large, so nothing stored can
            // change it.
            case Large:
                sortMode = SortOrder.SIZE_DESC.getValue();
                break;
        }
        return sortMode;
    }

    /**
     * Shares the FILE_SORT_MODE_KEY file with getFileSortMode but under its own entry, so the two
     * orders change independently; defaults to NAME_ASC.
     */
    public static int getSafeBoxSortMode(final Context context) {
        return context.getSharedPreferences(FILE_SORT_MODE_KEY, Context.MODE_PRIVATE)
                .getInt(SharePreferenceUtil.SAFE_BOX_SORT_MODE, SortOrder.NAME_ASC.getValue());
    }

    //record key to sp
    private static final String HISTORY_PHOTO = "history_photo";
    private static final String HISTORY_VIDEO = "history_video";
    private static final String HISTORY_MUSIC = "history_music";
    private static final String HISTORY_ZIP = "history_zip";
    private static final String HISTORY_APK = "history_apk";
    private static final String HISTORY_DOC = "history_doc";
    private static final String HISTORY_DOWN = "history_download";
    /**
     * Fallback key for every category without its own case in getHistoryKey, including Favorite
     * and Large, so those categories share one history list.
     */
    private static final String HISTORY_FILES = "history_files";

    /**
     * Picks the history entry name inside the HISTORY_FILE_KEY file. A null type throws
     * NullPointerException, as any switch on a null enum does.
     */
    public static String getHistoryKey(final MediaCategories.Category type) {
        switch (type) {
            case Picture:
                return HISTORY_PHOTO;
            case Video:
                return HISTORY_VIDEO;
            case Music:
                return HISTORY_MUSIC;
            case Zip:
                return HISTORY_ZIP;
            case Apk:
                return HISTORY_APK;
            case Doc:
                return HISTORY_DOC;
            case Down:
                return HISTORY_DOWN;
            default:
                return HISTORY_FILES;
        }
    }

    /**
     * Mirrors getSortMode for writing. Picture, Large and any category not in the switch are
     * ignored, so a later getSortMode still reports DATE_DESC or SIZE_DESC for them. Unlike
     * getSortMode there is no null check, and a null type throws NullPointerException at the
     * switch.
     */
    public static void setSortMode(final Context context, final MediaCategories.Category type, final int sortBy) {
        switch (type) {
            case Picture:
                break;
            case Video:
                setVideoSortMode(context, sortBy);
                break;
            case Music:
                setMusicSortMode(context, sortBy);
                break;
            case Favorite:
                setFavoriteSortMode(context, sortBy);
                break;
            case Zip:
                setZipSortMode(context, sortBy);
                break;
            case Apk:
                setApkSortMode(context, sortBy);
                break;
            case Doc:
                setDocSortMode(context, sortBy);
                break;
            case Down:
                setDownSortMode(context, sortBy);
                break;
            case Large:
                break;
        }
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so an
     * immediate getFileSortMode already sees the new value.
     */
    public static void setFileSortMode(final Context context, final int sortBy) {
        final SharedPreferences sp = context.getSharedPreferences(FILE_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_MODE_KEY, sortBy);
        editor.apply();

    }

    /**
     * Same file as setFileSortMode, but only SAFE_BOX_SORT_MODE is written, leaving the general
     * order untouched.
     */
    public static void setSafeBoxSortMode(final Context context, final int sortBy) {
        final SharedPreferences sp = context.getSharedPreferences(FILE_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SharePreferenceUtil.SAFE_BOX_SORT_MODE, sortBy);
        editor.apply();

    }

    /**
     * Each private category setter writes one entry in CLASS_SORT_MODE_KEY; the int is stored as
     * given, with no check that it matches a SortOrder value.
     */
    private static void setApkSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_APK_KEY, sortMode);
        editor.apply();
    }

    private static void setZipSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_ZIP_KEY, sortMode);
        editor.apply();
    }

    private static void setVideoSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_VIDEO_KEY, sortMode);
        editor.apply();
    }

    private static void setMusicSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_MUSIC_KEY, sortMode);
        editor.apply();
    }

    private static void setDownSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_DOWN_KEY, sortMode);
        editor.apply();
    }

    private static void setDocSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_DOC_KEY, sortMode);
        editor.apply();
    }

    private static void setFavoriteSortMode(final Context context, final int sortMode) {
        final SharedPreferences sp = context.getSharedPreferences(CLASS_SORT_MODE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SORT_FAVORITE_KEY, sortMode);
        editor.apply();
    }

    /**
     * Only delegates; how the password is compared and stored is decided by PasswordUtils.
     */
    public static boolean verifySafeBoxPassword(final Context context, final String passwd) {

        return PasswordUtils.checkPassword(context, passwd);
    }

    /**
     * Delegates storage to PasswordUtils; this class writes nothing for the password itself.
     */
    public static void setSafeBoxPassword(final Context context, final String passwd) {
        PasswordUtils.savePassword(context, passwd);
    }

    /**
     * Wipes every entry of the SAFE_BOX_KEY file, which covers the finger-dialog flag, migrated
     * version, turned-off flag and show-hidden-finger flag. commit writes synchronously, so the
     * cleared file is on disk when this returns; its boolean result is ignored.
     */
    public static void clearSafeBox(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    /**
     * Deletes the password file through PasswordUtils only when hasSafeBoxPassword finds a
     * non-empty stored password; with none, it neither logs nor deletes.
     */
    public static void clearSafeOldPassword(Context context) {
        if (hasSafeBoxPassword(context)) {
            Logger.logDebugIfEnabled("SharePreferenceUtil", "cleanSafeOldPassword");
            PasswordUtils.deletePasswordFile(context);
        }
    }

    /**
     * False until setSafeBoxFingerDialog writes true; clearSafeBox returns it to that default.
     */
    public static boolean isSafeBoxFingerDialog(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE);
        return sp.getBoolean(SAFE_BOX_FINGER_USER, false);
    }

    public static void setSafeBoxFingerDialog(final Context context, final boolean result) {
        final SharedPreferences sp = context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE);
        sp.edit().putBoolean(SAFE_BOX_FINGER_USER, result).apply();
    }

    /**
     * Moves filePath to the front of the category's history. History [a, b, c, d, e] with c added
     * becomes [c, a, b, d, e]; with f added it becomes [f, a, b, c, d], and e is dropped.
     */
    public static void addHistory(final String filePath, final Context context, final MediaCategories.Category type) {
        List<String> historyList = getHistory(context, type);

        // newest entry first, at most five entries kept
        List<String> newList = new ArrayList<>();
        newList.add(filePath);
        for (String path : historyList) {
            // Plain string equality, so the same file reached through a different path string
            // counts as a separate entry.
            if (!path.equals(filePath) && newList.size() < 5) {
                newList.add(path);
            }
        }
        final SharedPreferences sp = context.getSharedPreferences(HISTORY_FILE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        // If serialization throws, the trace is only printed, nothing is applied and the old
        // history stays stored; the void return gives the caller no sign of failure.
        String serStr = "";
        try {
            serStr = serializeList(newList);
            editor.putString(getHistoryKey(type), serStr);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list on each call, so a caller can change it without touching storage until
     * it is written back. An absent or empty entry gives an empty list, and any decoding exception
     * is printed and also yields an empty list.
     */
    public static List<String> getHistory(final Context context, final MediaCategories.Category type) {
        final SharedPreferences sp = context.getSharedPreferences(HISTORY_FILE_KEY, Context.MODE_PRIVATE);
        String result = sp.getString(getHistoryKey(type), "");
        List<String> historyList = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            try {
                historyList = deserializeList(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    /**
     * Appends each path not already present and keeps the existing order; repeats within filePaths
     * are dropped too, because contains also sees paths added earlier in this loop. There is no
     * size limit, unlike the five-entry history. Since getFdFiles returns an empty list for
     * unreadable data, a write here then replaces that data with only the new paths.
     */
    public static void addFdFiles(final List<String> filePaths, final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(FD_FILES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        List<String> fdFiles = getFdFiles(context);
        for (String path : filePaths) {
            if (!fdFiles.contains(path)) {
                fdFiles.add(path);
            }
        }
        String fdFilesStr;
        try {
            fdFilesStr = serializeList(fdFiles);
            editor.putString(FILE_LIST_KEY, fdFilesStr);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes the same way as getHistory and is empty when nothing is stored or decoding fails.
     */
    public static List<String> getFdFiles(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(FD_FILES_KEY, Context.MODE_PRIVATE);
        String result = sp.getString(FILE_LIST_KEY, "");
        List<String> historyList = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            try {
                historyList = deserializeList(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    /**
     * Writes a serialized empty list instead of removing the entry, so getFdFiles decodes it back
     * to an empty list.
     */
    public static void clearFdFiles(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(FD_FILES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        List<String> newList = new ArrayList<>();
        String serStr = "";
        try {
            serStr = serializeList(newList);
            editor.putString(FILE_LIST_KEY, serStr);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * removeAll drops every occurrence of each given path and ignores paths not in the history.
     * The list is written back even when nothing matched.
     */
    public static void removeHistory(final List<String> filePath, final Context context, final MediaCategories.Category type) {

        final SharedPreferences sp = context.getSharedPreferences(HISTORY_FILE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        List<String> historyList = getHistory(context, type);
        historyList.removeAll(filePath);
        String serStr;
        try {
            serStr = serializeList(historyList);
            editor.putString(getHistoryKey(type), serStr);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges filePaths into favorites, appending only paths not yet stored. Returns true once the
     * list is serialized and queued with apply, even if every path was already present; it is
     * false only when serialization threw, and then nothing is written.
     */
    public static boolean addFavorites(final List<String> filePaths, final Context context) {
        boolean result = false;
        final SharedPreferences sp = context.getSharedPreferences(FAVORITE_FILE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        List<String> favoriteList = getFavorites(context);
        for (String path : filePaths) {
            if (!favoriteList.contains(path)) {
                favoriteList.add(path);
            }
        }
        String serStr;
        try {
            serStr = serializeList(favoriteList);
            editor.putString(FAVORITE_FILE_KEY_LIST, serStr);
            editor.apply();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every occurrence of each given path. As in addFavorites, true means the write was
     * queued, not that anything was removed.
     */
    public static boolean removeFavorites(final List<String> filePath, final Context context) {
        boolean result = false;
        final SharedPreferences sp = context.getSharedPreferences(FAVORITE_FILE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        List<String> favoriteList = getFavorites(context);
        favoriteList.removeAll(filePath);
        try {
            final String serStr = serializeList(favoriteList);
            editor.putString(FAVORITE_FILE_KEY_LIST, serStr);
            editor.apply();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Renames a favorite: oldPath is removed and newPath appended at the end, so the entry loses
     * its earlier position, and newPath is not checked against the list first. If oldPath is
     * absent, the unchanged list is still rewritten and true is returned.
     */
    public static boolean replaceFavorite(final String oldPath, final String newPath, final Context context) {
        boolean result = false;
        final SharedPreferences sp = context.getSharedPreferences(FAVORITE_FILE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        List<String> favoriteList = getFavorites(context);
        if (favoriteList.contains(oldPath)) {
            // remove(Object) drops only the first occurrence of oldPath.
            favoriteList.remove(oldPath);
            favoriteList.add(newPath);
        }
        try {
            final String serStr = serializeList(favoriteList);
            editor.putString(FAVORITE_FILE_KEY_LIST, serStr);
            editor.apply();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads from FAVORITE_FILE_KEY, separate from the history file; empty when absent or when
     * decoding fails, as in getHistory.
     */
    public static List<String> getFavorites(final Context context) {
        final SharedPreferences sp = context.getSharedPreferences(FAVORITE_FILE_KEY, Context.MODE_PRIVATE);
        String result = sp.getString(FAVORITE_FILE_KEY_LIST, "");
        List<String> historyList = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            try {
                historyList = deserializeList(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return historyList;
    }

    //serialize and deserialize
    private static String serializeList(final List<String> list) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(baos);
        objectOutputStream.writeObject(list);
        // Base64 output is ASCII only, so reading it as UTF-8 keeps every character.
        final String serStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT), "utf-8");
        objectOutputStream.close();
        return serStr;
    }

    @SuppressWarnings("unchecked")
    private static List<String> deserializeList(final String serialized) throws IOException, ClassNotFoundException {
        final byte[] redByteArray = Base64.decode(serialized.getBytes("utf-8"), Base64.DEFAULT);
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redByteArray);
        final ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        //noinspection unchecked
        final List<String> histories = (List<String>) objectInputStream.readObject();
        objectInputStream.close();
        return histories;
    }

    /**
     * 0 until setSafeBoxMigratedVersion stores a value, and 0 again after clearSafeBox.
     */
    public static int getSafeBoxMigratedVersion(final Context context) {
        return context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE).getInt(SAFEBOX_MIGRATED_VERSION_KEY, 0);

    }

    public static void setSafeBoxMigratedVersion(final Context context, final int version) {
        context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE)
                .edit().putInt(SAFEBOX_MIGRATED_VERSION_KEY, version).apply();
    }

    /**
     * False when never set; clearSafeBox resets it to false.
     */
    public static boolean isSafeBoxTurnedOff(final Context context) {
        return context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE)
                .getBoolean(SAFEBOX_TURNED_OFF_KEY, false);
    }

    public static void setSafeBoxTurnedOff(final Context context, final boolean isTurnedOff) {
        context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE)
                .edit().putBoolean(SAFEBOX_TURNED_OFF_KEY, isTurnedOff).apply();
    }

    /**
     * Defaults to true, unlike the other safe-box flags; setShowHiddenFinger stores its boolean
     * argument unchanged under the same entry.
     */
    public static boolean isShowHiddenFinger(final Context context) {
        return context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE)
                .getBoolean(SHOW_HIDEN_FINGER, true);
    }

    public static void setShowHiddenFinger(final Context context, final boolean isTurnedOff) {
        context.getSharedPreferences(SAFE_BOX_KEY, Context.MODE_PRIVATE)
                .edit().putBoolean(SHOW_HIDEN_FINGER, isTurnedOff).apply();
    }

    /**
     * Counts as set up when a non-empty password is stored or the named system secure setting
     * reads 1. The setting is read as 0 when absent, so then only the stored password decides.
     */
    public static boolean isSafeBoxSetUp(final Context context) {
        return hasSafeBoxPassword(context)
                ||
                Settings.Secure.getInt(context.getContentResolver(), "applocker_private_password_main_switch", 0) == 1;
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string from PasswordUtils.readPassword as no
     * password.
     */
    public static boolean hasSafeBoxPassword(final Context context) {
        return !TextUtils.isEmpty(PasswordUtils.readPassword(context));
    }

    /**
     * Every wifi value lives in WIFI_SSID_PREFERENCE, and each string getter for it returns an
     * empty string when its entry is absent.
     */
    public static void setServerApType(Context context, String serverApType) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(SERVER_AP_TYPE_SSID_KEY, serverApType);
        editor.apply();
    }

    public static String getServerApType(Context context) {

        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        String serverApType = sp.getString(SERVER_AP_TYPE_SSID_KEY, "");

        return serverApType;
    }

    public static void setServerApName(Context context, String serverApName) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(SERVER_AP_NAME_SSID_KEY, serverApName);
        editor.apply();
    }

    public static String getServerApName(Context context) {

        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        String serverApType = sp.getString(SERVER_AP_NAME_SSID_KEY, "");

        return serverApType;
    }

    public static void setServerApPassword(Context context, String serverApPassword) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(SERVER_AP_PASSWORD_SSID_KEY, serverApPassword);
        editor.apply();
    }

    /**
     * Kept in the same wifi file; clearServerWifiInfo leaves it unchanged.
     */
    public static void writeServerApEnabledPreference(Context context, boolean isEnabled) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(SERVER_AP_ENABLED_KEY, isEnabled).apply();
    }

    /**
     * Overwrites name and password with empty strings rather than removing them, so their getters
     * return an empty string either way. The type, enabled flag and client SSID are left as they
     * are, and the two writes are separate apply calls.
     */
    public static void clearServerWifiInfo(Context context) {
        setServerApName(context, "");
        setServerApPassword(context, "");
    }

    /**
     * Returns the string exactly as setServerApPassword stored it.
     */
    public static String getServerApPassword(Context context) {

        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        String serverApType = sp.getString(SERVER_AP_PASSWORD_SSID_KEY, "");

        return serverApType;
    }

    public static String getClientSsid(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        String clientSsid = sp.getString(CLIENT_SSID_KEY, "");

        return clientSsid;
    }

    public static void setClientSsid(Context context, String clientSsid) {
        final SharedPreferences sp = context.getSharedPreferences(WIFI_SSID_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(CLIENT_SSID_KEY, clientSsid);
        editor.apply();
    }

    /**
     * 0 when no count has been stored.
     */
    public static int getPasswordMarkCount(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(PASSWORD_ERROR_TAG, Context.MODE_PRIVATE);
        return sp.getInt(MARK_COUNT_KEY, 0);
    }

    public static void setPasswordMarkCount(Context context, int count) {
        final SharedPreferences sp = context.getSharedPreferences(PASSWORD_ERROR_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(MARK_COUNT_KEY, count);
        editor.apply();
    }

    /**
     * With no stored time this returns the current clock reading, so an absent value looks like a
     * mark made at the moment of the call.
     */
    public static long getPasswordMarkTime(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(PASSWORD_ERROR_TAG, Context.MODE_PRIVATE);
        return sp.getLong(MARK_TIME_KEY, System.currentTimeMillis());
    }

    public static void setPasswordMarkTime(Context context, long time) {
        final SharedPreferences sp = context.getSharedPreferences(PASSWORD_ERROR_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(MARK_TIME_KEY, time);
        editor.apply();
    }

    /**
     * False until set.
     */
    public static boolean isShowHiddenFiles(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(SHOW_HIDDEN_FILES_PREFERENCE, Context.MODE_PRIVATE);

        return sp.getBoolean(SHOW_HIDDEN_FILES, false);
    }

    public static void setShowHiddenFiles(Context context, boolean showHidden) {
        final SharedPreferences sp = context.getSharedPreferences(SHOW_HIDDEN_FILES_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHOW_HIDDEN_FILES, showHidden);
        editor.apply();
    }

    /**
     * True until set, so the filter is on by default.
     */
    public static boolean isFilterSmallPhoto(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(FILTER_SMALL_PHOTO_PREFERENCE, Context.MODE_PRIVATE);

        return sp.getBoolean(FILTER_SMALL_PHOTO, true);
    }

    public static void setFilterSmallPhoto(Context context, boolean isFilterSmallPhoto) {
        final SharedPreferences sp = context.getSharedPreferences(FILTER_SMALL_PHOTO_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(FILTER_SMALL_PHOTO, isFilterSmallPhoto);
        editor.apply();
    }

    /**
     * True until set.
     */
    public static boolean isPhoneDataEnabled(Context context) {
        return context.getSharedPreferences(PHONE_DATA_STATE, Context.MODE_PRIVATE).getBoolean(PHONE_DATA_KEY, true);
    }

    public static void setPhoneDataEnabled(Context context, boolean isEnabled) {
        final SharedPreferences sp = context.getSharedPreferences(PHONE_DATA_STATE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PHONE_DATA_KEY, isEnabled);
        editor.apply();
    }

    /**
     * Entry in the FILE_SORT_MODE_KEY file used by getSafeBoxSortMode and setSafeBoxSortMode; the
     * methods above can refer to it because static constants are usable from method bodies
     * regardless of where they are declared.
     */
    private static final String SAFE_BOX_SORT_MODE = "safe_box_sort_mode";

    public static void setApName(Context context, String apName) {
        final SharedPreferences sp = context.getSharedPreferences(AP_NAME_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(AP_NAME_KEY, apName);
        editor.apply();
    }

    /**
     * Empty string until setApName writes one.
     */
    public static String getApName(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(AP_NAME_PREFERENCE, Context.MODE_PRIVATE);
        String result = sp.getString(AP_NAME_KEY, "");

        return result;
    }

    public static void setApOpenedByFileDash(Context context, boolean isOpenedByFileDash) {
        final SharedPreferences sp = context.getSharedPreferences(AP_OPENED_BY_FILE_DASH_PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(AP_OPENED_BY_FILE_DASH_PREFERENCE_KEY, isOpenedByFileDash);
        editor.apply();
    }

    /**
     * False until set.
     */
    public static boolean isApOpenedByFileDash(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(AP_OPENED_BY_FILE_DASH_PREFERENCE, Context.MODE_PRIVATE);
        return sp.getBoolean(AP_OPENED_BY_FILE_DASH_PREFERENCE_KEY, false);
    }

    /**
     * Each COMMON_PREFERENCE flag reads false until its setter runs.
     */
    public static void setNotShowFileDashConfirm(Context context, boolean isNotShow) {
        final SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(NOT_SHOW_FILE_DASH_CONFIRM, isNotShow).apply();
    }

    public static boolean isNotShowFileDashConfirm(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE)
                .getBoolean(NOT_SHOW_FILE_DASH_CONFIRM, false);
    }

    public static void setNotShowSmartCleanConfirm(Context context, boolean isNotShow) {
        final SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(NOT_SHOW_SMART_CLEAN_CONFIRM, isNotShow).apply();
    }

    public static boolean isNotShowSmartCleanConfirm(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE)
                .getBoolean(NOT_SHOW_SMART_CLEAN_CONFIRM, false);
    }

    public static void setAcceptTermsOfService(Context context, boolean isAccepted) {
        final SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putBoolean(ACCEPT_TERMS_OF_SERVICE, isAccepted).apply();
    }

    public static boolean isAcceptTermsOfService(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE)
                .getBoolean(ACCEPT_TERMS_OF_SERVICE, false);
    }

    public static void setSdkUuid(Context context, String uuid) {
        final SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putString(SDK_UUID, uuid).apply();
    }

    /**
     * The only getter here whose default is null, so a missing UUID reaches callers as null.
     */
    public static String getSdkUuid(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE)
                .getString(SDK_UUID, null);
    }

    /**
     * Write only here; the value is kept in its own file, apart from MARK_TIME_KEY.
     */
    public static void setLastMarkTime(Context context, long lastMarkTime) {
        final SharedPreferences sp = context.getSharedPreferences(LAST_MARK_TIME_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(LAST_MARK_TIME, lastMarkTime);
        editor.apply();
    }

    private static final String DOWNLOAD_PREFERENCE = "download_preference";

    private static final String DOWNLOAD_KEY = "download_key";

    /** Whether a FileDash download screen is in progress (set on entry, cleared when it ends). */
    public static void writeDownloadPreference(Context context, boolean isDownloading) {
        final SharedPreferences sp = context.getSharedPreferences(DOWNLOAD_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(DOWNLOAD_KEY, isDownloading);
        editor.apply();
    }

    private static final String TAB_PREFERENCE = "tab_preference";

    private static final String TAB_INDEX_KEY = "tab_index_key";

    /** The home screen's last shown tab; the first tab (0) until one is written. */
    public static int readTabPreference(Context context) {
        return context.getSharedPreferences(TAB_PREFERENCE, Context.MODE_PRIVATE).getInt(TAB_INDEX_KEY, 0);
    }

    /**
     * Stores the index as given, with no range check against the number of tabs.
     */
    public static void writeTabPreference(Context context, int index) {
        final SharedPreferences sp = context.getSharedPreferences(TAB_PREFERENCE, Context.MODE_PRIVATE);
        sp.edit().putInt(TAB_INDEX_KEY, index).apply();
    }
}
