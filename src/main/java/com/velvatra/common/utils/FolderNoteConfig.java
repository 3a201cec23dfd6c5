/*
 * Maps folder paths to short display notes in three language variants, loaded once into a
 * singleton. The notes come from XML, either a content provider row or a bundled asset; the asset
 * name and provider filter depend on whether the large-screen OS is detected. Construction runs
 * initialize, which picks a source by comparing stored and provider versions and passes it to
 * parseXml. parseXml fills folderNotes and overwrites the static xmlVersion and
 * myAlbumsDefaultPath, which initialize then persists. getFolderNote normalizes a path before
 * looking it up, and FolderNoteItem picks the note for the current locale.
 */
package com.velvatra.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.velvatra.common.MyApplication;

import app.compat.FeatureCompat;
import app.helper.VolumeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FolderNoteConfig {
    /**
     * Filter value for the provider query, set in the static block together with configFileName.
     */
    public static final String configDbName;
    public static final String configFileName;
    /**
     * Replaced when the parsed XML has a myalbums_default_path element, then saved by
     * saveMyAlbumsDefaultPath.
     */
    public static String myAlbumsDefaultPath;
    /**
     * The last version element parsed. It is static, so every instance shares it.
     */
    public static int xmlVersion;
    public final Context context;
    /**
     * Keys are lowercased folder paths ending in a separator, and values are FolderNoteItem. Only
     * parseXml fills it, and it is never cleared.
     */
    public HashMap folderNotes;

    /**
     * The tag argument is ignored; it only lets InstanceHolder construct with null.
     */
    public FolderNoteConfig(SyntheticConstructorTag tag) {
        this();
    }

    public FolderNoteConfig() {
        folderNotes = new HashMap();
        context = MyApplication.getContext();
        initialize(context);
    }

    /**
     * The JVM initializes the holder class on first access, so the instance, with the provider
     * query and parse in its constructor, is built lazily on the first call and only once.
     */
    public static FolderNoteConfig getInstance() {
        return InstanceHolder.getInstance();
    }

    public static void saveMyAlbumsDefaultPath() {
        PreferenceUtils.putValue("myalbums_default_path", "myalbums_default_path", myAlbumsDefaultPath);
    }

    public static void saveFolderNoteVersion(int version) {
        PreferenceUtils.putValue("folder_note_config", "folder_note_config", version);
    }

    /**
     * Returns null for an empty key, an unknown folder, or an item lacking the locale's note.
     * Example: "DCIM/Camera" becomes "/dcim/camera/" before lookup.
     */
    public String getFolderNote(String key) {
        FolderNoteItem item;
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (!key.startsWith(File.separator)) {
            key = File.separator + key;
        }
        if (!key.endsWith(File.separator)) {
            key = key + File.separator;
        }
        // Lowercased to match how parseXml stores keys, so lookups ignore case.
        item = (FolderNoteItem) folderNotes.get(key.toLowerCase());
        return item != null ? item.getLocalizedNote() : null;
    }

    public void initialize(Context context) {
        String xml = null;
        // Zero before any version has been saved. It is also xmlVer's value when the provider has
        // no row.
        int localVer = PreferenceUtils.getInt("folder_note_config", "folder_note_config", 0);
        int xmlVer = localVer;

        String[] columns = new String[]{"version", "xml"};
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            Uri uri = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
            cur = cr.query(uri, columns, "filtername=\"" + configDbName + "\"", null, null);
            if (null != cur && cur.moveToFirst()) {
                // Index 1 is the "xml" column and 0 is "version", per the projection order.
                xml = cur.getString(1);
                xmlVer = cur.getInt(0);
            }
        } catch (Exception e) {
            xml = null;
            LogUtils.errorWithTag("FolderNote", "initialize: " + e.getMessage());
        } finally {
            if (null != cur) {
                cur.close();
            }
        }

        LogUtils.debugWithTag("FolderNote", "initialize xmlVer = " + xmlVer + ", localVer = " + localVer);
        // The asset is used when the provider gave no XML, or when its version is not newer than
        // the stored one; 0 against 0 still uses the provider. Example: stored 3 and provider 5
        // uses the provider, stored 5 and provider 5 uses the asset, and no row uses the asset.
        if (xml == null || (!(localVer < xmlVer) && (localVer != 0 || xmlVer != 0))) {
            try {
                File f = new File(VolumeEnvironment.buildAppDataPath(context,"shared_prefs", configFileName));
                // Here a failed delete is only logged and parsing continues; the provider branch
                // below returns instead.
                if (f.exists()) {
                    if (!f.delete()) {
                        LogUtils.errorWithTag("FolderNote", "initialize delete error");
                    }
                }

                // Null content makes parseXml open the bundled asset.
                parseXml(context, null, null);
                // Stores the version read from the asset's version element, or the previous static
                // value if the asset had none. Only this branch saves a version.
                saveFolderNoteVersion( xmlVersion);
                saveMyAlbumsDefaultPath();
            } catch (IOException e) {
                LogUtils.errorWithTag("FolderNote", "initialize IOException " + e.getMessage());
            } catch (NumberFormatException e) {
                LogUtils.errorWithTag("FolderNote", "initialize NumberFormatException" + e.getMessage());
            } catch (Exception e) {
                LogUtils.errorWithTag("FolderNote", "initialize " + e.getMessage());
            }
        } else {
            try {
                File f = new File(VolumeEnvironment.buildAppDataPath(context,"shared_prefs", configFileName));
                if (f.exists()) {
                    if (!f.delete()) {
                        LogUtils.errorWithTag("FolderNote", "initialize delete error");
                        return;
                    }
                }

                // The provider text is parsed from a string; no stream is opened, so nothing is
                // closed afterwards.
                parseXml(context, xml, null);

                saveMyAlbumsDefaultPath();
            } catch (IOException e) {
                LogUtils.errorWithTag("FolderNote", "initialize IOException " + e.getMessage());
            } catch (NumberFormatException e) {
                LogUtils.errorWithTag("FolderNote", "initialize NumberFormatException" + e.getMessage());
            } catch (Exception e) {
                LogUtils.errorWithTag("FolderNote", "initialize " + e.getMessage());
            }
        }
    }

    /**
     * Parses non-empty xmlContent directly; otherwise it opens configFileName from assets,
     * replacing any stream passed in. That stream is closed in finally, and a failed close is the
     * only IOException that can escape. Parser errors, bad numbers and other exceptions are logged
     * and keep whatever was parsed so far.
     */
    public final void parseXml(Context context, String xmlContent, InputStream inputStream) throws IOException {
        VolumeEnvironment.getInternalSdPath(context);
        try {
            XmlPullParser alkParser = Xml.newPullParser();
            if (!TextUtils.isEmpty(xmlContent)) {
                StringReader reader = new StringReader(xmlContent);
                alkParser.setInput(reader);
            } else {
                inputStream = this.context.getAssets().open(configFileName);
                alkParser.setInput(inputStream, "UTF-8");
            }
            int type;
            do {
                type = alkParser.next();
            } while (type != 1 && type != 2);
            while (true) {
                type = alkParser.next();
                if (type == 1) {
                    break;
                } else if (!(type == 3 || type == 4)) {
                    String tagType = alkParser.getName();
                    if ("version".equals(tagType)) {
                        // A non-numeric value throws NumberFormatException, which the generic
                        // handler below logs; parsing stops there.
                        xmlVersion = Integer.parseInt(alkParser.nextText());
                    } else if ("myalbums_default_path".equals(tagType)) {
                        myAlbumsDefaultPath = alkParser.nextText();
                    } else if ("item".equals(tagType)) {
                        String folder = alkParser.getAttributeValue(null, "folder");
                        // Items without a folder attribute are skipped; missing note attributes
                        // stay null.
                        if (!TextUtils.isEmpty(folder)) {
                            String noteEn = alkParser.getAttributeValue(null, "note");
                            String noteZhCn = alkParser.getAttributeValue(null, "note-zh-rCN");
                            String noteZhTw = alkParser.getAttributeValue(null, "note-zh-rTW");
                            // When the AppState check is true, the word is replaced in every note
                            // variant before the item is stored.
                            if (AppState.isRealme()) {
                                if (noteEn != null && noteEn.contains("Northwind")) {
                                    noteEn = noteEn.replaceAll("Northwind", "Southwind");
                                }

                                if (noteZhCn != null && noteZhCn.contains("Northwind")) {
                                    noteZhCn = noteZhCn.replaceAll("Northwind", "Southwind");
                                }

                                if (noteZhTw != null && noteZhTw.contains("Northwind")) {
                                    noteZhTw = noteZhTw.replaceAll("Northwind", "Southwind");
                                }
                            }

                            // item.folder keeps the attribute as written; only the map key gets
                            // the trailing separator and lowercase form.
                            FolderNoteItem item = new FolderNoteItem();
                            item.folder = folder;
                            item.note = noteEn;
                            item.noteZhCn = noteZhCn;
                            item.noteZhTw = noteZhTw;
                            if (!folder.endsWith(File.separator)) {
                                folder = folder + File.separator;
                            }
                            LogUtils.debugWithTag("FolderNote", "parserXml folder: " + folder);
                            // A later item for the same folder, differing only in case or trailing
                            // separator, replaces the earlier one.
                            folderNotes.put(folder.toLowerCase(), item);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            LogUtils.warnWithTagAndThrowable("FolderNote", "Error reading historical recrod file: " + configFileName, e);
        } catch (IOException e) {
            LogUtils.warnWithTagAndThrowable("FolderNote", "Error reading historical recrod file: " + configFileName, e);
        } catch (Exception e) {
            LogUtils.warnWithTagAndThrowable("FolderNote", "[updateDB]", e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    static {
        // Chosen once at class load; both names switch together on large-screen OS builds.
        configFileName = FeatureCompat.isLargeScreenOs()?"folder_note_config_exp.xml":"folder_note_config.xml";
        configDbName = FeatureCompat.isLargeScreenOs()?"filemanager_folder_note_config_exp":"filemanager_folder_note_config";
        myAlbumsDefaultPath = "/DCIM/MyAlbums";
        xmlVersion = 0;
    }

    /**
     * Holds one folder's notes from its item element; parseXml sets the public fields directly.
     */
    public static class FolderNoteItem {
        public String folder;
        public String note;
        public String noteZhCn;
        public String noteZhTw;

        public String getNote() {
            return note;
        }

        /**
         * Chinese locales in HK or TW get noteZhTw, other Chinese locales get noteZhCn, and all
         * others get note. The result is null when that attribute was absent; there is no fallback
         * to another variant.
         */
        public String getLocalizedNote() {
            String country = Locale.getDefault().getCountry();
            if ("zh".equals(Locale.getDefault().getLanguage())) {
                if ("HK".equals(country) || "TW".equals(country)) {
                    return getNoteZhTw();
                }
                return getNoteZhCn();
            } else {
                return getNote();
            }
        }

        public String getNoteZhCn() {
            return noteZhCn;
        }

        public String getNoteZhTw() {
            return noteZhTw;
        }

        @Override
        public String toString() {
            return "folder-note=[" + folder + ", " + note + ", " + noteZhCn + ", " + noteZhTw + "]";
        }
    }

    /**
     * Holding INSTANCE in a nested class delays construction until getInstance first touches it.
     */
    public abstract static class InstanceHolder {
        public static FolderNoteConfig INSTANCE = new FolderNoteConfig(null);

        public static FolderNoteConfig getInstance() {
            return INSTANCE;
        }
    }
}
