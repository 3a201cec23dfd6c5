/*
 * Maps file categories between the FileCategory enum and fixed int codes. It also supplies, for
 * each category, a MediaStore content URI, an SQL selection string and a title string resource. A
 * query for a category combines the URI from getUriByType with the WHERE clause from
 * getSelectionByType. getType and getTypeIndex convert between a category and its int code. The
 * selections match files by the extension of the _data column and append SECTION_AFTER, which
 * removes hidden, cache, temp, thumbnail and similar folders.
 */
package com.ixlalor.filemanager.utils;

import android.mtp.MtpConstants;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixlalor.filemanager.R;

public class FileCategoryUtil {
    /**
     * File category constants.
     */
    public static final int FILETYPE_IMAGE = 0;

    public static final int FILETYPE_AUDIO = 1;

    public static final int FILETYPE_VIDEO = 2;

    public static final int FILETYPE_COMPRESSION = 3;

    public static final int FILETYPE_APK = 4;

    public static final int FILETYPE_DOCUMENT = 5;

    public static final int FILETYPE_DOWN = 6;

    public static final int FILETYPE_DOWN_DOC = 7;

    public static final int FILETYPE_FAVORITE = 8;

    public static final int FILETYPE_ALL = 9;

    public static final int FILETYPE_SEARCH_ALL = 10;

    public static final int FILETYPE_ROOT = 11;

    /**
     * Holds seven of the twelve categories: the six extension-based types plus All, in enum order.
     */
    public static FileCategory[] sTypesArray = new FileCategory[] {
            FileCategory.Picture,
            FileCategory.Music,
            FileCategory.Video,
            FileCategory.Zip,
            FileCategory.Apk,
            FileCategory.Doc,
            FileCategory.All
    };

    /**
     * Begins with " and ", so it can only follow a complete condition. '%/.%' drops any path with
     * a component starting with a dot. '%cache%' drops any path containing "cache" anywhere, file
     * names included. SQLite's LIKE ignores ASCII case, so "Cache" is dropped too.
     */
    public static String SECTION_AFTER =
            " and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' "
                    +"and _data NOT LIKE '%/res/%' and _data NOT LIKE '%/plugins/%' "
                    +"and _data NOT LIKE '%/temp/%' and _data NOT LIKE '%/tencent/MobileQQ/qbiz/%' "
                    +"and _data NOT LIKE '%/tencent/MobileQQ/PhotoPlus/%' and _data NOT LIKE '%/thumb/%'"
                    +" and _data NOT LIKE '%/oem_log/%'";


    /**
     * A parenthesized OR of suffixes, then the exclusions. For example, /DCIM/a.JPG matches
     * '%.jpg' because LIKE ignores case, while /DCIM/.hidden/a.jpg is removed by '%/.%'.
     */
    public static String PICTURE_SECTION = "(_data LIKE '%.jpg'"
            + " or _data LIKE '%.jpeg'"
            + " or _data LIKE '%.png'"
            + " or _data LIKE '%.bmp'"
            + " or _data LIKE '%.gif'"
            + " or _data LIKE '%.wbmp'"
            + " or _data LIKE '%.dng'"
            + " or _data LIKE '%.cr2'"
            + " or _data LIKE '%.nef'"
            + " or _data LIKE '%.nrw'"
            + " or _data LIKE '%.arw'"
            + " or _data LIKE '%.rw2'"
            + " or _data LIKE '%.orf'"
            + " or _data LIKE '%.raf'"
            + " or _data LIKE '%.pef'"
            +" or _data LIKE '%.srw'"
            + " or _data LIKE '%.tiff'"
            + " or _data LIKE '%.webp'"
            + " )" + SECTION_AFTER;

    /**
     * A pattern with only a leading % is anchored at the end of the path, so "x.midi" does not
     * match '%.mid' and the longer extensions need their own entries.
     */
    public static String AUDIO_SECTION = "(_data LIKE '%.wma'"
            + " or _data LIKE '%.mp3'"
            + " or _data LIKE '%.wav'"
            + " or _data LIKE '%.aac'"
            + " or _data LIKE '%.mid'"
            + " or _data LIKE '%.ogg'"
            + " or _data LIKE '%.flac'"
            + " or _data LIKE '%.ape'"
            + " or _data LIKE '%.ra'"
            + " or _data LIKE '%.qcp'"
            + " or _data LIKE '%.ac3'"
            + " or _data LIKE '%.ec3'"
            + " or _data LIKE '%.aif'"
            + " or _data LIKE '%.aiff'"
            + " or _data LIKE '%.dsf'"
            + " or _data LIKE '%.dff'"
            + " or _data LIKE '%.dsd'"
            + " or _data LIKE '%.m3u'"
            + " or _data LIKE '%.pls'"
            + " or _data LIKE '%.m3u8'"
            + " or _data LIKE '%.aac'"
            + " or _data LIKE '%.mka'"
            + " or _data LIKE '%.midi'"
            + " or _data LIKE '%.xmf'"
            + " or _data LIKE '%.rtttl'"
            + " or _data LIKE '%.smf'"
            + " or _data LIKE '%.imy'"
            + " or _data LIKE '%.rtx'"
            + " or _data LIKE '%.ota'"
            + " or _data LIKE '%.mxmf'"
            + " or _data LIKE '%.mpga'"
            + " or _data LIKE '%.m4a'"
            + " or _data LIKE '%.wav'"
            + " or _data LIKE '%.awb'"
            + " or _data LIKE '%.mod'"
            + " or _data LIKE '%.amr'"
            + " )" + SECTION_AFTER;

    /**
     * Suffix matching is literal, so '%.3gp' does not cover ".3gpp" and each variant is listed
     * separately; '%.ts' matches any path ending in ".ts".
     */
    public static String VIDEO_SECTION = "(_data LIKE '%.avi'"
            + " or _data LIKE '%.mkv'"
            + " or _data LIKE '%.mp4'"
            + " or _data LIKE '%.mpeg'"
            + " or _data LIKE '%.wmv'"
            + " or _data LIKE '%.3gp'"
            + " or _data LIKE '%.flv'"
            + " or _data LIKE '%.rmvb'"
            + " or _data LIKE '%.rmvb'"
            +" or _data LIKE '%.mpg'"
            +" or _data LIKE '%.m4v'"
            + " or _data LIKE '%.3gpp'"
            + " or _data LIKE '%.3g2'"
            + " or _data LIKE '%.3gpp2'"
            + " or _data LIKE '%.webm'"
            + " or _data LIKE '%.ts'"
            + " or _data LIKE '%.asf'"
            + " or _data LIKE '%.divx'"
            + " or _data LIKE '%.swf'"
            + " or _data LIKE '%.mov'"
            +" )" + SECTION_AFTER;

    /**
     * Rows whose MTP format is FORMAT_ASSOCIATION are folders, so a directory named "report.pdf"
     * is not listed. A .txt file counts only when its whole path lacks "log"; for example,
     * /Download/catalog.txt is left out.
     */
    public static String DOCMENT_SECTION = "format != "+ MtpConstants.FORMAT_ASSOCIATION+" and (_data LIKE '%.doc'"
            + " or _data LIKE '%.docx'"
            + " or _data LIKE '%.pdf'"
            + " or ( _data LIKE '%.txt'  and _data NOT LIKE '%log%'" +" )"
            + " or _data LIKE '%.ppt'"
            + " or _data LIKE '%.pptx'"
            + " or _data LIKE '%.xls'"
            + " or _data LIKE '%.xlsx'"
            + " or _data LIKE '%.pps'"
            + " or _data LIKE '%.ppsx'"
            + " or _data LIKE '%.epub'"
            + " or _data LIKE '%.csv'" + " )" + SECTION_AFTER;

    /**
     * The same folder exclusion as the document selection, with .apk as the only suffix.
     */
    public static String APK_SECTION = "format != "+ MtpConstants.FORMAT_ASSOCIATION+" and (_data LIKE '%.apk'" + " )" + SECTION_AFTER;

    /**
     * Only .zip and .rar count as compressed, and folders are excluded.
     */
    public static String COMPRESSION_SECTION = "format != "+ MtpConstants.FORMAT_ASSOCIATION+" and (_data LIKE '%.zip'"
            + " or _data LIKE '%.rar'" + " ) " + SECTION_AFTER;

    /**
     * Declaration order matches the FILETYPE_ codes, from Picture = 0 to Root = 11.
     */
    public enum FileCategory {
        Picture, Music, Video, Zip, Apk, Doc, Down, DownDoc, Favorite, All, SearchAll, Root
    }

    public static int getTypeIndex(FileCategory fc){
        int index;
        // Switching on a null category throws NullPointerException. SearchAll shares the Picture
        // case and yields FILETYPE_IMAGE (0), not FILETYPE_SEARCH_ALL (10), so
        // getType(getTypeIndex(SearchAll)) returns Picture; every other constant round-trips.
        switch (fc){
            case Picture:
            case SearchAll:
                index = FILETYPE_IMAGE;
                break;
            case Music:
                index = FILETYPE_AUDIO;
                break;
            case Video:
                index = FILETYPE_VIDEO;
                break;
            case Zip:
                index = FILETYPE_COMPRESSION;
                break;
            case Apk:
                index = FILETYPE_APK;
                break;
            case Doc:
                index = FILETYPE_DOCUMENT;
                break;
            case Down:
                index = FILETYPE_DOWN;
                break;
            case DownDoc:
                index = FILETYPE_DOWN_DOC;
                break;
            case Favorite:
                index = FILETYPE_FAVORITE;
                break;
            case All:
                index = FILETYPE_ALL;
                break;
            case Root:
                index = FILETYPE_ROOT;
                break;
            // Every current constant has a case above, so this branch only applies to a constant
            // added later.
            default:
                index = FILETYPE_ALL;
                break;
        }
        return index;
    }

    public static FileCategory getType(int typeIndex){
        FileCategory result;
        // Codes outside 0..11, such as -1 or 12, fall to the default and yield All rather than
        // failing.
        switch (typeIndex){
            case FILETYPE_IMAGE:
                result = FileCategory.Picture;
                break;
            case FILETYPE_AUDIO:
                result = FileCategory.Music;
                break;
            case FILETYPE_VIDEO:
                result = FileCategory.Video;
                break;
            case FILETYPE_COMPRESSION:
                result = FileCategory.Zip;
                break;
            case FILETYPE_APK:
                result = FileCategory.Apk;
                break;
            case FILETYPE_DOCUMENT:
                result = FileCategory.Doc;
                break;
            case FILETYPE_DOWN:
                result = FileCategory.Down;
                break;
            case FILETYPE_DOWN_DOC:
                result = FileCategory.DownDoc;
                break;
            case FILETYPE_FAVORITE:
                result = FileCategory.Favorite;
                break;
            case FILETYPE_ALL:
                result = FileCategory.All;
                break;
            case FILETYPE_SEARCH_ALL:
                result = FileCategory.SearchAll;
                break;
            case FILETYPE_ROOT:
                result = FileCategory.Root;
                break;
            default:
                result = FileCategory.All;
                break;
        }
        return result;
    }

    public static String getSelectionByType(FileCategory type){
        String result;
        // Only the six extension-based categories have a selection. Down, DownDoc, Favorite, All,
        // SearchAll and Root return null, which as a ContentResolver selection applies no filter
        // at all.
        switch (type){
            case Picture:
                result = PICTURE_SECTION;
                break;
            case Music:
                result = AUDIO_SECTION;
                break;
            case Video:
                result = VIDEO_SECTION;
                break;
            case Zip:
                result = COMPRESSION_SECTION;
                break;
            case Apk:
                result = APK_SECTION;
                break;
            case Doc:
                result = DOCMENT_SECTION;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public static Uri getUriByType(FileCategory cat) {
        Uri result;
        // Picture, Music and Video use their dedicated media tables. The other file categories use
        // the general Files table and depend on their selection to narrow it, and DownDoc and Root
        // get null.
        switch (cat) {
            case Picture:
                result = MediaStore.Images.Media.getContentUri("external");
                break;
            case Music:
                result = MediaStore.Audio.Media.getContentUri("external");
                break;
            case Video:
                result = MediaStore.Video.Media.getContentUri("external");
                break;
            case Zip:
            case Apk:
            case Doc:
            case Down:
            case Favorite:
            case All:
            case SearchAll:
                result = MediaStore.Files.getContentUri("external");
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public static Uri getUriByPath(String path) {
        Uri uri = MediaStore.Files.getContentUri("external");
        // Video is checked before audio, and audio before image, so the first FileIconUtil test
        // that accepts the path decides; a path that passes none stays on the Files table.
        if(FileIconUtil.isVideo(path)){
            uri = MediaStore.Video.Media.getContentUri("external");
        }else if(FileIconUtil.isAudio(path)){
            uri = MediaStore.Audio.Media.getContentUri("external");
        }else if(FileIconUtil.isImage(path)){
            uri = MediaStore.Images.Media.getContentUri("external");
        }
        return uri;
    }

    /**
     * get title resource id .
     *
     * @param type title type
     */
    public static int getTitleIdByType(FileCategory type){
        // DownDoc, All, SearchAll and Root have no case below, so they keep this "recent" title.
        int titleId = R.string.recent;
        switch (type){
            case Picture:
                titleId = R.string.picture_title;
                break;
            case Music:
                titleId = R.string.audio_title;
                break;
            case Video:
                titleId = R.string.video_title;
                break;
            case Zip:
                titleId = R.string.compression_title;
                break;
            case Apk:
                titleId = R.string.apk_title;
                break;
            case Doc:
                titleId = R.string.document_title;
                break;
            case Down:
                titleId = R.string.download;
                break;
            case Favorite:
                titleId = R.string.favorite;
                break;
        }
        return titleId;
    }
}
