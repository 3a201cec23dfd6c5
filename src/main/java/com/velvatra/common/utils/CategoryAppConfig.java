/*
 * Loads a category-to-app mapping into the "filemanager_category_view_app_config" preferences. It
 * prefers a JSON blob from a content provider row and falls back to a bundled asset of the same
 * name. initialize compares the stored "app_config_version" with the row's version and routes the
 * chosen source through parseJson, which writes every pair and stamps the version. A failed parse
 * rolls the stamp back, so initialize can see the mismatch and reload the asset. The stamp lives
 * in the same preferences store as the mapping.
 */
package com.velvatra.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import app.helper.VolumeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class CategoryAppConfig {
    public static void initialize(Context context) {
        // Zero when nothing has been stored yet; it also seeds version, so a missing or failing
        // provider row leaves the two equal.
        int localVer = PreferenceUtils.getInt("filemanager_category_view_app_config", "app_config_version", 0);
        String[] columns = {"version", "binary"};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        int version = localVer;
        byte[] binary = null;
        try {
            // The projection order fixes the indexes read below: 0 is version, 1 is binary. Only
            // the first matching row is used.
            cursor = contentResolver.query(Uri.parse("content://com.nearme.romupdate.provider.db/update_list"), columns, "filtername=\"filemanager_category_view_app_config\"", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                binary = cursor.getBlob(1);
                version = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogUtils.errorWithTag("CategoryAppConfig", e.getMessage());
        } finally {
            if(null != cursor)
                cursor.close();
        }
        LogUtils.debugWithTag("CategoryAppConfig", "initialize xmlVer = " + version + ", localVer = " + localVer);
        // Takes the blob when it is newer, or when both sides are still 0. Example: local 5 and
        // remote 7 takes the blob; local 7 and remote 7 does not.
        if (binary != null && (localVer < version || (localVer == version && version == 0))) {
            try {
                File f = new File(VolumeEnvironment.buildAppDataPath(context, "shared_prefs", "filemanager_category_view_app_config.xml"));
                // The file named after the preferences store is removed first, so keys missing
                // from the new blob do not linger. If the delete fails, the method returns and the
                // old data stays.
                if (f.exists()) {
                    if (!f.delete()) {
                        LogUtils.errorWithTag("CategoryAppConfig", "delete error");
                        return;
                    }
                }
                parseJson(version, new ByteArrayInputStream(binary));
                // A successful parseJson stores version; a failed one stores the previous value
                // minus one, so a mismatch here means the blob was rejected. Example: local 5,
                // remote 7 and a bad blob give a stored 4; since 4 != 7, the asset is loaded and
                // stamped 5.
                if (PreferenceUtils.getInt("filemanager_category_view_app_config", "app_config_version", 0) != version) {
                    loadFromAssets(context, localVer);
                }
            } catch (Exception e) {
                LogUtils.errorWithTag("CategoryAppConfig", e.getMessage());
                loadFromAssets(context, localVer);
            }
        } else if (localVer < 2024091211) {
            LogUtils.debugWithTag("CategoryAppConfig", "initialize config file ver = 2024091211");
            loadFromAssets(context, 2024091211);
        }
    }

    /**
     * The given version is stamped, not read from the asset. Only IOException is handled here;
     * runtime exceptions from parsing reach the caller.
     */
    public static void loadFromAssets(Context context, int version) {
        InputStream inputStream = null;
        try {
            LogUtils.debugWithTag("CategoryAppConfig", "open filemanager_category_view_app_config");
            inputStream = context.getAssets().open("filemanager_category_view_app_config");
            parseJson(version, inputStream);
        } catch (IOException e) {
            LogUtils.errorWithTag("CategoryAppConfig", e.getMessage());
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    // close failures are ignored
                }
            }
        }
    }

    /**
     * Expects a top-level array of flat objects whose values are strings or numbers; nextString
     * throws IllegalStateException for anything else, and the IOException catch does not cover
     * that. Example: [{"region":"r1","a":"x","b":"y"}] writes a=x, b=y and r1="a#b".
     */
    public static void parseJson(int version, InputStream inputStream) {
        BufferedReader bufferedReader = null;
        JsonReader jsonReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            jsonReader = new JsonReader(bufferedReader);
            jsonReader.beginArray();
            Map<String, String> map = new HashMap<String, String>();
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                String key = "";
                String value = "";
                // Stays true until the first non-region field, so the first name is joined without
                // a leading '#'.
                boolean isRegion = true;
                while (jsonReader.hasNext()) {
                    String nextName = jsonReader.nextName();
                    String nextString = jsonReader.nextString();
                    if ("region".equals(nextName)) {
                        key = nextString;
                    } else {
                        if (isRegion) {
                            value = value + nextName;
                        } else {
                            value = value + "#" + nextName;
                        }
                        map.put(nextName, nextString);
                        isRegion = false;
                    }
                }
                // An object without "region" stores its joined names under the empty key. Fields
                // with the same name in a later object overwrite earlier values.
                map.put(key, value);
                jsonReader.endObject();
            }
            // Runs only after every object has been read, so an IOException mid-array writes
            // nothing. An error from endArray, which runs after this, leaves the pairs written but
            // rolls the version back.
            PreferenceUtils.putAll("filemanager_category_view_app_config", map);
            jsonReader.endArray();
            saveVersion(version);
        } catch (IOException e) {
            LogUtils.errorWithTag("CategoryAppConfig", e.getMessage());
            rollbackVersion();
        } finally {
            if (bufferedReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e3) {
                    LogUtils.errorWithTag("CategoryAppConfig", e3.getMessage());
                }
            }
        }
        LogUtils.debugWithTag("CategoryAppConfig", "parseJson return result");
    }

    /**
     * Stores the current stamp minus one; initialize relies on this mismatch to trigger the asset
     * fallback.
     */
    public static void rollbackVersion() {
        saveVersion(PreferenceUtils.getInt("filemanager_category_view_app_config", "app_config_version", 0) - 1);
    }

    public static void saveVersion(int version) {
        PreferenceUtils.putValue("filemanager_category_view_app_config", "app_config_version", version);
    }
}
