/*
 * Loads file-manager blacklist rules from XML and spreads them into static state, a preferences
 * file and an SQLite table. updateBlacklistIfNeeded compares a stored version with the version a
 * content provider reports. When the provider's version is newer, it calls saveBlacklistToDb,
 * which parses the provider's XML or the bundled asset through parseBlacklistXml into the static
 * arrays and then has operateIgnoredDatabase rewrite the ignored_category_path table.
 * saveFileTypeSets then stores some of those arrays as preference string sets. The query helpers
 * read the static arrays, and getEightPaths and getRecentFilterFileType fall back to those
 * preferences while the arrays are still empty; all callers share the static fields, with no
 * locking.
 */
package com.velvatra.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.compat.FeatureCompat;
import app.helper.VolumeEnvironment;
import com.velvatra.common.StringRes;

/**
 * All state lives in static fields. The arrays stay null until parseBlacklistXml fills them, and a
 * later parse replaces an array only when its new list is non-empty.
 */
public abstract class BlacklistParser {
    /**
     * Set from the text of a filter_unknown_no_suffix element; stays 0 until one is parsed.
     */
    public static int fileNoSuffixLimit;
    /**
     * Per-category path entries from the matching string-array. operateIgnoredDatabase writes them
     * to ignored_category_path with codes 2, 4, 1, 3, 16 and 32 for music, videos, photo, doc,
     * apks and zip.
     */
    public static String[] musicBlacklist;
    public static String[] videosBlacklist;
    public static String[] photoBlacklist;
    public static String[] docBlacklist;
    public static String[] apksBlacklist;
    public static String[] zipBlacklist;
    /**
     * Extensions from the third colon-separated part of the doc marker item, split on semicolons;
     * read by isBlacklistedExtension.
     */
    public static String[] docExtensions;
    /**
     * Items of the default_unknown_file array, or of default_unknown_file_exp when
     * FeatureCompat.isLargeScreenOs() is true; cached in preferences under default_unknown_file.
     */
    public static String[] unknownFileTypes;
    public static String[] extensionEightList;
    public static String[] extensionSevenList;
    /**
     * Extensions from filter_recent_files items split on semicolons; parsing falls back to a
     * built-in list when neither this parse nor an earlier one gave any.
     */
    public static String[] recentFilterFileTypes;
    /**
     * The middle number of each category's marker item; getCategoryCount returns these by category
     * code, and each stays 0 until a marker with exactly three parts is parsed.
     */
    public static int musicBlacklistType;
    public static int videosBlacklistType;
    public static int photoBlacklistType;
    public static int docBlacklistType;
    public static int apksBlacklistType;
    public static int zipBlacklistType;

    /**
     * Returns a new mutable list, empty for a null array, so callers can add to it without
     * touching the source array.
     */
    public static ArrayList<String> toList(String[] originalArray) {
        ArrayList<String> temp = new ArrayList<>();
        if (originalArray != null) {
            Collections.addAll(temp, originalArray);
        }
        return temp;
    }

    /**
     * Category codes match those used in operateIgnoredDatabase: 3 is doc and 16 is apks; every
     * other code filters nothing.
     */
    public static boolean isFilteredFile(int categoryType, String fileName) {
        switch (categoryType) {
            case 3:
                return isBlacklistedExtension(fileName);
            case 16:
                return isNotEmpty(fileName);
            default:
                return false;
        }
    }

    /**
     * True for any name that ApkFileUtils.isApkFileName rejects, so under category 16 everything
     * except APK names is filtered.
     */
    public static boolean isNotEmpty(String fileName) {
        if (ApkFileUtils.isApkFileName(fileName)) {
            return false;
        }
        return true;
    }

    public static boolean isBlacklistedExtension(String fileName) {
        // Until a doc marker item has been parsed, nothing is filtered.
        if (docExtensions == null) {
            return false;
        }
        int len = docExtensions.length;
        // A single "none" entry disables the extension filter
        if (len == 1 && !TextUtils.isEmpty(docExtensions[0]) && docExtensions[0].equals("none")) {
            return false;
        }
        // Once an extension list exists, an empty or null name counts as filtered.
        if (TextUtils.isEmpty(fileName)) {
            return true;
        }
        if (len > 0) {
            // getExtension takes the text after the last dot, so "Report.PDF" gives "PDF", which
            // matches an entry "pdf" because the compare ignores case; "archive.tar.gz" gives only
            // "gz".
            String extension = FilenameUtils.getExtension(fileName);
            for (String e : docExtensions) {
                if (!TextUtils.isEmpty(e) && e.equalsIgnoreCase(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the type number parsed from the category's marker item, not a count of entries;
     * unknown codes and categories not yet parsed give 0.
     */
    public static int getCategoryCount(int categoryType) {
        switch (categoryType) {
            case 1:
                return photoBlacklistType;
            case 2:
                return musicBlacklistType;
            case 3:
                return docBlacklistType;
            case 4:
                return videosBlacklistType;
            case 16:
                return apksBlacklistType;
            case 32:
                return zipBlacklistType;
            default:
                return 0;
        }
    }

    /**
     * Rebuilds the preference string sets from the current static arrays. Duplicates collapse in
     * the sets and a null array yields an empty set, so calling this before any parse stores empty
     * sets.
     */
    public static void saveFileTypeSets(Context context) {
        int i;
        int eightSize;
        Set<String> pictureSevenList = new HashSet();
        Set<String> pictureEightList = new HashSet();
        Set<String> pictureNineList = new HashSet();
        Set<String> pictureTenList = new HashSet();
        Set<String> pictureElevenList = new HashSet();
        Set<String> eightPathSet = new HashSet();
        Set<String> extensionEightSet = new HashSet();
        Set<String> extensionSevenSet = new HashSet();
        Set<String> recentFileSet = new HashSet();
        if (unknownFileTypes != null) {
            eightSize = unknownFileTypes.length;
            if (eightSize > 0) {
                for (i = 0; i < eightSize; i++) {
                    eightPathSet.add(unknownFileTypes[i]);
                }
            }
        }
        if (extensionEightList != null) {
            eightSize = extensionEightList.length;
            if (eightSize > 0) {
                for (i = 0; i < eightSize; i++) {
                    extensionEightSet.add(extensionEightList[i]);
                }
            }
        }
        if (extensionSevenList != null) {
            eightSize = extensionSevenList.length;
            if (eightSize > 0) {
                for (i = 0; i < eightSize; i++) {
                    extensionSevenSet.add(extensionSevenList[i]);
                }
            }
        }
        if (recentFilterFileTypes != null) {
            eightSize = recentFilterFileTypes.length;
            if (eightSize > 0) {
                for (i = 0; i < eightSize; i++) {
                    recentFileSet.add(recentFilterFileTypes[i]);
                }
            }
        }
        // All nine keys go in one putAll call. The unknown-file set is always stored under
        // default_unknown_file, the key getEightPaths reads, whichever XML array name it was
        // parsed from.
        String sharedPreferencesName = PreferenceManager.getDefaultSharedPreferencesName(context);
        Map<String, Object> stringMap = new HashMap();
        stringMap.put("default_seven_list", pictureSevenList);
        stringMap.put("default_eight_list", pictureEightList);
        stringMap.put("default_nine_list", pictureNineList);
        stringMap.put("default_ten_list", pictureTenList);
        stringMap.put("default_eleven_list", pictureElevenList);
        stringMap.put("default_unknown_file", eightPathSet);
        stringMap.put("extension_eight_list", extensionEightSet);
        stringMap.put("extension_seven_list", extensionSevenSet);
        stringMap.put("filter_recent_files", recentFileSet);
        PreferenceUtils.putAll(sharedPreferencesName, stringMap);
    }

    /**
     * For "README" and for "file." getExtension returns an empty string, and for null it returns
     * null; all three count as having no extension.
     */
    public static boolean hasNoExtension(String fileName) {
        if (TextUtils.isEmpty(FilenameUtils.getExtension(fileName))) {
            return true;
        }
        return false;
    }

    /**
     * Runs the whole refresh: reads the stored blacklist_version, asks the provider for its
     * version and XML, and chooses between the provider XML, the bundled asset or doing nothing.
     */
    public static void updateBlacklistIfNeeded(Context context) {
        int configVer;
        String xml = null;
        String sharedPreferencesName = PreferenceManager.getDefaultSharedPreferencesName(context);
        // Defaults to 0 on first run, which is below the asset threshold checked later.
        int ver = PreferenceUtils.getInt(sharedPreferencesName, "blacklist_version", 0);
        String[] projection = new String[]{"version", "xml"};
        Cursor cursor = null;
        try {
            // Column 0 is version and column 1 is xml, following the projection order; only the
            // first matching row is read.
            cursor = context.getContentResolver().query(Uri.parse("content://com.nearme.romupdate.provider.db/update_list"), projection, "filtername=\"filemanager-blacklist\"", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                xml = cursor.getString(1);
                configVer = cursor.getInt(0);
            } else {
                // No row, or a failed query below, leaves configVer equal to ver, so the provider
                // branch is skipped.
                configVer = ver;
            }
        } catch (Exception e) {
            configVer = ver;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        FileManagerLog.debugWithTag("BlacklistParser", "configVer = " + configVer + ", ver = " + ver);
        // Example: stored 5 and provider 7 take this branch. The version is saved only when
        // parsing succeeded, so a failed parse is tried again on the next call; a null xml column
        // makes saveBlacklistToDb use the asset instead.
        if (ver < configVer) {
            if (saveBlacklistToDb(context, xml)) {
                PreferenceUtils.putValue(sharedPreferencesName, "blacklist_version", configVer);
            }
            // Runs even when parsing failed, storing whatever the static arrays hold.
            saveFileTypeSets(context);
        } else if (ver < 2017082820) {
            // Stored version is older than the bundled one: reload from the asset file
            saveBlacklistToDb(context, null);
            // The stored version is not written on this path, so this asset reload repeats on
            // every call while the stored value stays below the threshold.
            saveFileTypeSets(context);
        }
    }

    /**
     * Parse failures are logged and make this return false. The ignored-path table is still
     * rewritten from whatever the static lists hold, including lists from an earlier parse.
     */
    public static boolean saveBlacklistToDb(Context context, String xml) {
        boolean parsed = true;
        try {
            if (xml != null) {
                FileManagerLog.debugWithTag("BlacklistParser", "saveBlackListToDB xml != null");
                // A non-null xml is used as it is; only null switches to the bundled asset.
                parseBlacklistXml(xml, null);
            } else {
                FileManagerLog.debugWithTag("BlacklistParser", "null == xml");
                // try-with-resources closes the asset stream whether parsing succeeds or throws.
                try (InputStream assetStream = context.getAssets().open("filemanager-blacklist.xml")) {
                    parseBlacklistXml(null, assetStream);
                }
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag("BlacklistParser", "parser BlackList Xml fail e = " + e);
            parsed = false;
        }
        // After a failed parse the path arrays keep their earlier values, because
        // parseBlacklistXml assigns them only after its loop. The type numbers, docExtensions,
        // fileNoSuffixLimit and recentFilterFileTypes may already have changed by then.
        operateIgnoredDatabase(context);
        return parsed;
    }

    /**
     * Uses the static array if it has entries. Otherwise it loads filter_recent_files from
     * preferences and caches it in the static field. Returns a copy so callers cannot change the
     * shared array, or null when neither source has entries.
     */
    public static String[] getRecentFilterFileType(Context context) {
        if (recentFilterFileTypes == null || recentFilterFileTypes.length == 0) {
            if (context != null) {
                Set<String> recentFilterFileSet = PreferenceUtils.getStringSet(PreferenceManager.getDefaultSharedPreferencesName(context), "filter_recent_files", null);
                if (recentFilterFileSet != null && recentFilterFileSet.size() > 0) {
                    // Set iteration order is not defined, so the cached order can differ from the
                    // order in which the entries were parsed.
                    recentFilterFileTypes = recentFilterFileSet.toArray(new String[0]);
                }
            } else {
                FileManagerLog.errorWithTag("BlacklistParser", "context is null when getRecentFilterFileType");
            }
        }
        if (recentFilterFileTypes != null) {
            return recentFilterFileTypes.clone();
        }
        return null;
    }

    /**
     * Same lazy pattern as getRecentFilterFileType, for the unknown-file entries stored under
     * default_unknown_file.
     */
    public static String[] getEightPaths(Context context) {
        if (unknownFileTypes == null || unknownFileTypes.length == 0) {
            if (context != null) {
                Set<String> otherFileSet = PreferenceUtils.getStringSet(PreferenceManager.getDefaultSharedPreferencesName(context), "default_unknown_file", null);
                if (otherFileSet != null && otherFileSet.size() > 0) {
                    unknownFileTypes = otherFileSet.toArray(new String[0]);
                }
            } else {
                FileManagerLog.errorWithTag("BlacklistParser", "context is null when getEightPaths");
            }
        }
        if (unknownFileTypes != null) {
            return unknownFileTypes.clone();
        }
        return null;
    }

    /**
     * Removes every row of ignored_category_path. Errors are logged and swallowed, so the inserts
     * that follow still run.
     */
    public static void deleteIgnoredDatabase(SQLiteDatabase db) {
        try {
            db.delete("ignored_category_path", null, null);
        } catch (Exception e) {
            FileManagerLog.errorWithTag("BlacklistParser", "deleteIgnoredDatabase e = " + e);
        }
    }

    /**
     * Ids count from 1 in array order within this call. An exception ends the loop for this
     * category only, because the caller goes on to the next array.
     */
    public static void insertIgnoredDatabase(String[] blacklist, int categoryType, SQLiteDatabase mOpenHelper) {
        int id = 1;
        try {
            // A null blacklist throws here and is caught below; operateIgnoredDatabase passes only
            // non-empty arrays.
            for (String ignored : blacklist) {
                ContentValues cv = new ContentValues();
                cv.put("_id", Integer.valueOf(id));
                id++;
                cv.put("ignored_path", ignored);
                cv.put("category_type", Integer.valueOf(categoryType));
                mOpenHelper.insert("ignored_category_path", null, cv);
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag("BlacklistParser", "insertIgnoredDatabase e = " + e);
        }
    }

    /**
     * Opens the app database named by StringRes.resourceFile under the databases folder, seeding
     * it from the asset of the same name when it is missing or empty. It then replaces the
     * database's ignored paths with the parsed ones.
     */
    public static void operateIgnoredDatabase(Context context) {
        SQLiteDatabase database = null;
        String[] folder = new String[]{"databases", context.getResources().getString(StringRes.resourceFile)};
        String path = VolumeEnvironment.buildAppDataPath(context, folder);
        try {
            // File.length() is 0 for a missing file as well as an empty one, so both cases trigger
            // the copy.
            if (new File(path).length() <= 0) {
                copyAssetsDbFileToDataDb(context, path, folder[1]);
            }
            // Checked again because a failed copy only logs a warning.
            if (new File(path).length() <= 0) {
                FileManagerLog.errorWithTag("BlacklistParser", "original db not exist!");
                return;
            }
            // Flag 0 is SQLiteDatabase.OPEN_READWRITE, which the delete and inserts need.
            database = SQLiteDatabase.openDatabase(path, null, 0);
            // Only replace the stored entries when at least one blacklist was parsed
            if ((musicBlacklist != null && musicBlacklist.length > 0) || ((videosBlacklist != null && videosBlacklist.length > 0) || ((photoBlacklist != null && photoBlacklist.length > 0) || ((docBlacklist != null && docBlacklist.length > 0) || ((apksBlacklist != null && apksBlacklist.length > 0) || (zipBlacklist != null && zipBlacklist.length > 0)))))) {
                // The delete and the inserts run without a transaction, so an error partway leaves
                // the table with only the categories written so far.
                deleteIgnoredDatabase(database);
                if (musicBlacklist != null && musicBlacklist.length > 0) {
                    insertIgnoredDatabase(musicBlacklist, 2, database);
                }
                if (videosBlacklist != null && videosBlacklist.length > 0) {
                    insertIgnoredDatabase(videosBlacklist, 4, database);
                }
                if (photoBlacklist != null && photoBlacklist.length > 0) {
                    insertIgnoredDatabase(photoBlacklist, 1, database);
                }
                if (docBlacklist != null && docBlacklist.length > 0) {
                    insertIgnoredDatabase(docBlacklist, 3, database);
                }
                if (apksBlacklist != null && apksBlacklist.length > 0) {
                    insertIgnoredDatabase(apksBlacklist, 16, database);
                }
                if (zipBlacklist != null && zipBlacklist.length > 0) {
                    insertIgnoredDatabase(zipBlacklist, 32, database);
                }
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag("BlacklistParser", "operateIgnoredDatabase e = " + e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Copies the asset named fileName to path in 1024-byte chunks, creating the parent folder
     * first if needed.
     */
    public static void copyAssetsDbFileToDataDb(Context context, String path, String fileName) {
        FileManagerLog.debugWithTag("BlacklistParser", "copyAssetsDbFileToDataDb " + fileName + " to " + path);
        // The folder is path with the separator and file name removed; for path
        // ".../databases/x.db" and name "x.db" this gives ".../databases".
        String dir = path.replace(File.separator + fileName, "");
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            if (!dirFile.mkdirs()) {
                FileManagerLog.errorWithTag("BlacklistParser", "copyAssetsDbFileToDataDb: cannot create directory.");
                return;
            }
        }
        // Rebuilt from the folder and the name, which gives path again when path ends with the
        // file name.
        File file = new File(dirFile, fileName);
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            inputStream = context.getAssets().open(fileName);
            fos = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            while (true) {
                int i = inputStream.read(bytes);
                if (-1 == i) {
                    break;
                }
                fos.write(bytes, 0, i);
            }
            fos.flush();
        } catch (Exception e) {
            // Copy errors are only logged; the caller checks the file length afterwards.
            FileManagerLog.warnWithTag("BlacklistParser", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    FileManagerLog.warnWithTag("BlacklistParser", e2.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    FileManagerLog.warnWithTag("BlacklistParser", e2.getMessage());
                }
            }
        }
    }

    /**
     * Streams the XML with a pull parser into local lists. It keeps the current string-array or
     * integer name across events, so each item start tag goes to the list for the array it sits
     * in.
     */
    public static void parseBlacklistXml(String xml, InputStream inputStream) throws IOException, XmlPullParserException {
        String eightKey;
        String name = null;
        ArrayList musicList = new ArrayList();
        ArrayList videosList = new ArrayList();
        ArrayList photoList = new ArrayList();
        ArrayList docList = new ArrayList();
        ArrayList apksList = new ArrayList();
        ArrayList zipList = new ArrayList();
        ArrayList unknownList = new ArrayList();
        ArrayList extensionEightItems = new ArrayList();
        ArrayList extensionSevenItems = new ArrayList();
        // On large-screen builds, unknown-file items come from a different array name.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        if (FeatureCompat.isLargeScreenOs()) {
            eightKey = "default_unknown_file_exp";
        } else {
            eightKey = "default_unknown_file";
        }
        // A non-empty string takes precedence over the stream.
        if (!TextUtils.isEmpty(xml)) {
            parser.setInput(new StringReader(xml));
        } else if (inputStream != null) {
            parser.setInput(inputStream, "UTF-8");
        }
        // Moves to the first start tag, skipping any prolog. Below, event type 2 is START_TAG and
        // 1 is END_DOCUMENT.
        parser.nextTag();
        int eventType = parser.getEventType();
        while (1 != eventType) {
            String strNode = "";
            if (2 == eventType) {
                strNode = parser.getName();
                if ("string-array".equals(strNode)) {
                    // The array name comes from the element's first attribute, whatever that
                    // attribute is called. It stays set until the next string-array or integer
                    // tag.
                    name = parser.getAttributeValue(0);
                }
                if ("integer".equals(strNode)) {
                    name = parser.getAttributeValue(0);
                }
                if (name != null) {
                    if ("default_music_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            // Within each blacklist array, an item whose text contains the array's
                            // own name is a marker, not a path. It is split on colons, and exactly
                            // three parts set the category type from the middle part; other part
                            // counts are ignored. A non-numeric middle part throws
                            // NumberFormatException and ends the parse.
                            if (data != null && data.contains("default_music_blacklist")) {
                                String[] split = data.split(":");
                                if (split.length == 3) {
                                    musicBlacklistType = Integer.parseInt(split[1]);
                                }
                            } else {
                                musicList.add(data);
                            }
                        }
                    } else if ("default_videos_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null && data.contains("default_videos_blacklist")) {
                                String[] split2 = data.split(":");
                                if (split2.length == 3) {
                                    videosBlacklistType = Integer.parseInt(split2[1]);
                                }
                            } else {
                                videosList.add(data);
                            }
                        }
                    } else if ("default_photo_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null && data.contains("default_photo_blacklist")) {
                                String[] split3 = data.split(":");
                                if (split3.length == 3) {
                                    photoBlacklistType = Integer.parseInt(split3[1]);
                                }
                            } else {
                                photoList.add(data);
                            }
                        }
                    } else if ("default_doc_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null && data.contains("default_doc_blacklist")) {
                                String[] split = data.split(":");
                                if (split.length == 3) {
                                    // Example: "default_doc_blacklist:5:pdf;txt" sets
                                    // docBlacklistType to 5 and docExtensions to {"pdf", "txt"}.
                                    docBlacklistType = Integer.parseInt(split[1]);
                                    docExtensions = split[2].split(";");
                                }
                            } else {
                                docList.add(data);
                            }
                        }
                    } else if ("default_apks_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null && data.contains("default_apks_blacklist")) {
                                String[] split = data.split(":");
                                if (split.length == 3) {
                                    apksBlacklistType = Integer.parseInt(split[1]);
                                }
                            } else {
                                apksList.add(data);
                            }
                        }
                    } else if ("default_zip_blacklist".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null && data.contains("default_zip_blacklist")) {
                                String[] split = data.split(":");
                                if (split.length == 3) {
                                    zipBlacklistType = Integer.parseInt(split[1]);
                                }
                            } else {
                                zipList.add(data);
                            }
                        }
                    } else if (eightKey.equals(name)) {
                        if ("item".equals(strNode)) {
                            unknownList.add(parser.nextText());
                        }
                    } else if ("extension_eight_list".equals(name)) {
                        if ("item".equals(strNode)) {
                            extensionEightItems.add(parser.nextText());
                        }
                    } else if ("extension_seven_list".equals(name)) {
                        if ("item".equals(strNode)) {
                            extensionSevenItems.add(parser.nextText());
                        }
                    } else if ("filter_unknown_no_suffix".equals(name)) {
                        // Read on the integer start tag itself; nextText consumes its text and end
                        // tag, and non-numeric text ends the parse with an exception.
                        fileNoSuffixLimit = Integer.parseInt(parser.nextText());
                    } else if ("filter_recent_files".equals(name)) {
                        if ("item".equals(strNode)) {
                            String data = parser.nextText();
                            if (data != null) {
                                // Each item replaces the previous value instead of adding to it,
                                // so the last item wins.
                                String[] split = data.split(";");
                                if (split.length > 0) {
                                    recentFilterFileTypes = split;
                                }
                            }
                        }
                    } else if ("more_doc_blacklist".equals(name) && "item".equals(strNode)) {
                        // more_doc_blacklist items go into the same doc list, so both arrays end
                        // up in docBlacklist under category 3.
                        docList.add(parser.nextText());
                    }
                }
            }
            // nextText has already moved to the item's end tag, so this step advances past it.
            eventType = parser.next();
        }
        // Each path array is replaced only when its new list is non-empty; an array missing from
        // the XML keeps its earlier value.
        if (musicList.size() > 0) {
            musicBlacklist = (String[]) musicList.toArray(new String[0]);
        }
        if (videosList.size() > 0) {
            videosBlacklist = (String[]) videosList.toArray(new String[0]);
        }
        if (photoList.size() > 0) {
            photoBlacklist = (String[]) photoList.toArray(new String[0]);
        }
        if (docList.size() > 0) {
            docBlacklist = (String[]) docList.toArray(new String[0]);
        }
        if (apksList.size() > 0) {
            apksBlacklist = (String[]) apksList.toArray(new String[0]);
        }
        if (zipList.size() > 0) {
            zipBlacklist = (String[]) zipList.toArray(new String[0]);
        }
        if (unknownList.size() > 0) {
            unknownFileTypes = (String[]) unknownList.toArray(new String[0]);
        }
        if (extensionEightItems.size() > 0) {
            extensionEightList = (String[]) extensionEightItems.toArray(new String[0]);
        }
        if (extensionSevenItems.size() > 0) {
            extensionSevenList = (String[]) extensionSevenItems.toArray(new String[0]);
        }
        // Built-in fallback when neither this XML nor an earlier parse or preference load supplied
        // any recent-file types.
        if (recentFilterFileTypes == null || recentFilterFileTypes.length == 0) {
            recentFilterFileTypes = "db;dat;txt;log;xml;ind;prop".split(";");
        }
    }
}
