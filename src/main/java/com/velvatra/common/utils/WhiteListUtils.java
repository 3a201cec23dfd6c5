/*
 * Keeps a file white list in the filemanager_whitelist preference store and serves document
 * extensions from it. updateWhiteList takes the XML from a content provider row or else from a
 * bundled asset, and parseXml writes the filter entries and the document format string into the
 * store. getDocumentFormats then builds formatList from that string and reuses it while it is
 * non-empty, so a later update does not change a list already built.
 */
package com.velvatra.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.common.MyApplication;

import app.helper.CategoryHelper;
import app.helper.VolumeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class WhiteListUtils {
    public static ArrayList formatList;
    public static List filterList = new ArrayList();
    /**
     * Set by parseXml from the version tag and kept from the previous parse when the XML has none;
     * the asset path saves it as the local version.
     */
    public static int version = 0;

    /**
     * Reloads whenever the list is null or empty. The stored string is colon-separated, so
     * "doc:pdf" yields [doc, pdf]; without one, CategoryHelper.documentExtensions is used.
     * Callers share and can change this one list.
     */
    public static ArrayList getDocumentFormats() {
        ArrayList arrayList = formatList;
        if (arrayList == null || arrayList.size() == 0) {
            String formatString = readFormatString(MyApplication.getContext());
            if (formatString != null) {
                try {
                    formatList = new ArrayList(Arrays.asList(formatString.split(":")));
                } catch (Exception e) {
                    FileManagerLog.debugWithTag("WhiteListParser", "initDocumentFormatData error");
                    formatList = new ArrayList(Arrays.asList(CategoryHelper.documentExtensions));
                }
            } else {
                formatList = new ArrayList(Arrays.asList(CategoryHelper.documentExtensions));
            }
        }
        return formatList;
    }

    /**
     * A null context gives null, which sends getDocumentFormats to the default extensions.
     */
    public static String readFormatString(Context context) {
        if (context == null) {
            return null;
        }
        return PreferenceUtils.getString("filemanager_whitelist", "document_format_string", null);
    }

    /**
     * Writes the key that updateWhiteList reads back as its local version, defaulting to 0 when
     * unsaved.
     */
    public static void saveVersion(int version) {
        PreferenceUtils.putValue("filemanager_whitelist", "filemanager_whitelist", version);
    }

    public static void updateWhiteList(Context context) {
        int localVersion = PreferenceUtils.getInt("filemanager_whitelist", "filemanager_whitelist", 0);
        String[] projection = {"version", "xml"};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        String xml = null;
        int xmlVersion;
        try {
            cursor = contentResolver.query(Uri.parse("content://com.nearme.romupdate.provider.db/update_list"), projection, "filtername=\"filemanager_file_customization_whitelist\"", null, null);
            // Column 0 is the version and column 1 the XML, following the projection order; only
            // the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                xml = cursor.getString(1);
                xmlVersion = cursor.getInt(0);
            } else {
                // With no row or a failed query, xml stays null and xmlVersion equals
                // localVersion, so only the asset branch below can run.
                xmlVersion = localVersion;
                xml = null;
            }
        } catch (Exception e) {
            xml = null;
            FileManagerLog.errorWithTag("WhiteListParser", e.getMessage());
            xmlVersion = localVersion;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        FileManagerLog.debugWithTag("WhiteListParser", "initialize xmlVer = " + xmlVersion + ", localVer = " + localVersion);
        // Prefer the white list pushed by the ROM update provider when it is newer than the local one.
        if (xml != null && ((localVersion < xmlVersion && xmlVersion >= 2022010410) || (localVersion == xmlVersion && xmlVersion == 0))) {
            // The condition also accepts equal versions when both are 0, and a newer provider
            // version only from 2022010410 upward; local 0 with provider 2022010410 parses the
            // provider XML.
            try {
                // The stored preferences file is deleted first, and if it exists but cannot be
                // deleted nothing is parsed. This branch returns in every case, so a parse error
                // here never falls through to the asset list.
                File file = new File(VolumeEnvironment.buildAppDataPath(context, "shared_prefs", "filemanager_whitelist.xml"));
                if (!file.exists() || file.delete()) {
                    parseXml(xml, null);
                    return;
                }
                FileManagerLog.errorWithTag("WhiteListParser", "delete error");
                return;
            } catch (XmlPullParserException e) {
                FileManagerLog.errorWithTag("WhiteListParser", e.getMessage());
                return;
            } catch (IOException e) {
                FileManagerLog.errorWithTag("WhiteListParser", e.getMessage());
                return;
            } catch (Exception e) {
                FileManagerLog.errorWithTag("WhiteListParser", "parserXml " + e.getMessage());
                return;
            }
        }
        // Otherwise fall back to the white list bundled in the assets.
        if (localVersion < 2022010410) {
            AssetManager assets = context.getAssets();
            try {
                File file = new File(VolumeEnvironment.buildAppDataPath(context, "shared_prefs", "filemanager_whitelist.xml"));
                // Unlike the provider branch, a failed delete is only logged and the asset is
                // still parsed.
                if (file.exists() && !file.delete()) {
                    FileManagerLog.errorWithTag("WhiteListParser", "delete error");
                }
                InputStream stream = assets.open("filemanager_whitelist.xml");
                if (stream != null) {
                    try {
                        parseXml(null, stream);
                        // Saving the parsed version makes the next call skip this branch once that
                        // version is at least 2022010410; a lower asset version leaves it to
                        // reparse on each call.
                        saveVersion(version);
                    } finally {
                        stream.close();
                    }
                }
            } catch (XmlPullParserException e) {
                FileManagerLog.errorWithTag("WhiteListParser", e.getMessage());
            } catch (IOException e) {
                FileManagerLog.errorWithTag("WhiteListParser", e.getMessage());
            } catch (Exception e) {
                FileManagerLog.errorWithTag("WhiteListParser", "parserXml " + e.getMessage());
            }
        }
    }

    /**
     * A non-empty xml string takes precedence over the stream; the stream is read as UTF-8 and is
     * not closed here.
     */
    public static void parseXml(String xml, InputStream inputStream) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        ArrayList filterItems = new ArrayList();
        filterList.clear();
        if (!TextUtils.isEmpty(xml)) {
            parser.setInput(new StringReader(xml));
        } else if (inputStream != null) {
            parser.setInput(inputStream, "UTF-8");
        }
        String arrayName = null;
        parser.nextTag();
        int eventType = parser.getEventType();
        String documentFormat = null;
        // Event type 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG; nextText consumes an
        // element's text and end tag, so the following next() moves past it.
        while (eventType != 1) {
            if (2 == eventType) {
                String name = parser.getName();
                if ("string-array".equals(name)) {
                    // The first attribute of the latest string-array tag names the array, and that
                    // name stays in force for every following item tag until another string-array
                    // starts.
                    arrayName = parser.getAttributeValue(0);
                } else if ("version".equals(name)) {
                    // Non-numeric version or close-flag text throws NumberFormatException, which
                    // updateWhiteList's generic catch logs.
                    version = Integer.parseInt(parser.nextText());
                } else if ("isWpsClose".equals(name)) {
                    int wpsClose = Integer.parseInt(parser.nextText());
                    if (wpsClose == 1) {
                        // Only a value of 1 sets the closed state; any other value leaves it as it
                        // was.
                        WpsStateUtils.setWpsClosed(true);
                    }
                }
                if (arrayName != null) {
                    if ("default_files_filter_config".equals(arrayName)) {
                        if ("item".equals(name)) {
                            filterItems.add(parser.nextText());
                        }
                    } else if ("default_document_format".equals(arrayName) && "item".equals(name)) {
                        // Each item overwrites the last, so only the final item of the
                        // document-format array survives.
                        documentFormat = parser.nextText();
                    }
                }
            }
            eventType = parser.next();
        }
        Map hashMap = new HashMap();
        if (filterItems.size() > 0) {
            Iterator it = filterItems.iterator();
            while (it.hasNext()) {
                // Each filter item goes to CategoryHelper.parseVideoFilterConfig, which adds its
                // entries to the shared map.
                CategoryHelper.parseVideoFilterConfig(hashMap, (String) it.next());
            }
        }
        // Stored even when null, if the XML has no document-format item, and written together with
        // the filter entries in one putAll.
        hashMap.put("document_format_string", documentFormat);
        PreferenceUtils.putAll("filemanager_whitelist", hashMap);
    }
}
