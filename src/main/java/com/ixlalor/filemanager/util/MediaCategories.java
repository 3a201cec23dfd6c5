/*
 * Maps file categories to the pieces of a MediaStore query: a SQL selection on the _data path and
 * other columns, the content Uri, a title string resource and an integer index. getCategory and
 * getCategoryIndex translate between indexes 0–13 and categories, with 9 and unknown values
 * meaning All. Most extension-based selections end with the same exclusion tail: paths containing
 * a "/." component or the words cache, /res/, /plugins/, /temp/, /thumb/ or /oem_log/ are dropped.
 */
package com.ixlalor.filemanager.util;

import android.net.Uri;
import android.provider.MediaStore;

import com.ixlalor.filemanager.R;

public class MediaCategories {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; it is read once when largeFileSelection is built during
     * class initialisation, so changing it later does not change that string.
     */
    private static long largeFileSize = 10 * 1024 * 1024L;

    public enum Category {
        Picture,
        Music,
        Video,
        Zip,
        Apk,
        Doc,
        Down,
        DownDoc,
        Favorite,
        All,
        SearchAll,
        Root,
        Large,
        Old,
        Other
    }

    /**
     * Eight categories in display order; positions here differ from getCategoryIndex, where Large
     * is 10 and All is 9, so the two must not be mixed.
     */
    public static Category[] categories = new Category[]{
            Category.Picture,
            Category.Music,
            Category.Video,
            Category.Zip,
            Category.Apk,
            Category.Doc,
            Category.Large,
            Category.All
    };

    /**
     * Each LIKE pattern matches an extension at the end of the path; "%cache%" matches the word
     * anywhere in the path, including the file name.
     */
    private static String pictureSelection = "(_data LIKE '%.jpg' or _data LIKE '%.jpeg' or _data LIKE '%.png' or "
            + "_data LIKE '%.bmp' or _data LIKE '%.gif' or _data LIKE '%.wbmp' or _data LIKE '%.dng' or _data LIKE '%.cr2'"
            + " or _data LIKE '%.nef' or _data LIKE '%.nrw' or _data LIKE '%.arw' or _data LIKE '%.rw2' or _data LIKE '%.orf'"
            + " or _data LIKE '%.raf' or _data LIKE '%.pef' or _data LIKE '%.srw' or _data LIKE '%.tiff' or _data LIKE '%.webp'"
            + " ) and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' and _data NOT LIKE '%/plugins/%'"
            + " and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";

    /**
     * Same structure as the picture selection: an OR of audio and playlist extensions, then the
     * shared exclusion tail.
     */
    private static String musicSelection = "(_data LIKE '%.wma' or _data LIKE '%.mp3' or _data LIKE '%.wav' "
            + "or _data LIKE '%.aac' or _data LIKE '%.mid' or _data LIKE '%.ogg' or _data LIKE '%.flac'"
            + " or _data LIKE '%.ape' or _data LIKE '%.ra' or _data LIKE '%.qcp' or _data LIKE '%.ac3'"
            + " or _data LIKE '%.ec3' or _data LIKE '%.aif' or _data LIKE '%.aiff' or _data LIKE '%.dsf' or _data LIKE '%.dff' or _data LIKE '%.dsd'"
            + " or _data LIKE '%.m3u' or _data LIKE '%.pls' or _data LIKE '%.m3u8' or _data LIKE '%.aac' or _data LIKE '%.mka' or _data LIKE '%.midi'"
            + " or _data LIKE '%.xmf' or _data LIKE '%.rtttl' or _data LIKE '%.smf' or _data LIKE '%.imy' or _data LIKE '%.rtx' or _data LIKE '%.ota'"
            + " or _data LIKE '%.mxmf' or _data LIKE '%.mpga' or _data LIKE '%.m4a' or _data LIKE '%.wav' or _data LIKE '%.awb' or _data LIKE '%.mod'" +
            " or _data LIKE '%.amr' ) and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' "
            + "and _data NOT LIKE '%/plugins/%' and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";

    /**
     * Video extensions OR-ed together, followed by the shared exclusion tail.
     */
    private static String videoSelection = "(_data LIKE '%.avi' or _data LIKE '%.mkv' or _data LIKE '%.mp4' "
            + "or _data LIKE '%.mpeg' or _data LIKE '%.wmv' or _data LIKE '%.3gp' or _data LIKE '%.flv' or _data LIKE '%.rmvb'"
            + " or _data LIKE '%.rmvb' or _data LIKE '%.mpg' or _data LIKE '%.m4v' or _data LIKE '%.3gpp' or _data LIKE '%.3g2'"
            +" or _data LIKE '%.3gpp2' or _data LIKE '%.webm' or _data LIKE '%.ts' or _data LIKE '%.asf' or _data LIKE '%.divx'"
            + " or _data LIKE '%.swf' or _data LIKE '%.mov' ) and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' "
            + "and _data NOT LIKE '%/plugins/%' and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";

    /**
     * "format is null" is needed because in SQL a NULL format makes "format != 12289" unknown
     * rather than true, which would drop rows whose format is unset. Text files are kept only when
     * their path does not contain "log".
     */
    private static String documentSelection = "(format != 12289 or format is null ) "
            + "and (_data LIKE '%.doc' or _data LIKE '%.docx' or _data LIKE '%.pdf'"
            + " or ( _data LIKE '%.txt'  and _data NOT LIKE '%log%' ) or _data LIKE '%.ppt' or _data LIKE '%.pptx' "
            + "or _data LIKE '%.xls' or _data LIKE '%.xlsx' or _data LIKE '%.pps'"
            + " or _data LIKE '%.ppsx' or _data LIKE '%.epub' or _data LIKE '%.csv' ) and _data NOT LIKE '%/.%'"
            + " and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' "
            + "and _data NOT LIKE '%/plugins/%' and _data NOT LIKE '%/temp/%'"
            + " and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";
    /**
     * Same format guard as documents, matching only the apk extension.
     */
    private static String apkSelection = "(format != 12289 or format is null) and (_data LIKE '%.apk' ) and _data NOT LIKE '%/.%' "
            + "and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' and _data NOT LIKE '%/plugins/%' "
            + "and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";
    /**
     * Same format guard, matching zip and rar archives.
     */
    private static String zipSelection = "(format != 12289 or format is null) and (_data LIKE '%.zip' "
            + "or _data LIKE '%.rar' )  and _data NOT LIKE '%/.%' and _data NOT LIKE '%cache%' and _data NOT LIKE '%/res/%' and _data NOT LIKE '%/plugins/%'"
            + " and _data NOT LIKE '%/temp/%' and _data   NOT LIKE '%/thumb/%' and _data NOT LIKE '%/oem_log/%'";

    /**
     * Builds "_size > 10485760" once at class load.
     */
    private static String largeFileSelection = "_size > " + largeFileSize;

    /**
     * Incomplete on its own; getSelection appends a cutoff in seconds.
     */
    private static String oldFileSelection = "date_modified < ";

    /**
     * Video is tested before audio and image, so a path that matches more than one test gets the
     * first Uri; anything unmatched uses the generic Files table.
     */
    public static Uri getContentUri(String srcPath) {
        Uri uri;
        if (FileThumbnails.isVideo(srcPath)) {
            uri = MediaStore.Video.Media.getContentUri("external");
        } else if (FileThumbnails.isAudio(srcPath)) {
            uri = MediaStore.Audio.Media.getContentUri("external");
        } else if (FileThumbnails.isImage(srcPath)) {
            uri = MediaStore.Images.Media.getContentUri("external");
        } else {
            uri = MediaStore.Files.getContentUri("external");
        }
        return uri;
    }

    /**
     * Index 9 and any unlisted index, negative ones included, map to All; Old has no index of its
     * own.
     */
    public static Category getCategory(int index) {
        switch (index) {
            case 0:
                return Category.Picture;
            case 1:
                return Category.Music;
            case 2:
                return Category.Video;
            case 3:
                return Category.Zip;
            case 4:
                return Category.Apk;
            case 5:
                return Category.Doc;
            case 6:
                return Category.Down;
            case 7:
                return Category.DownDoc;
            case 8:
                return Category.Favorite;
            case 10:
                return Category.Large;
            case 11:
                return Category.SearchAll;
            case 12:
                return Category.Root;
            case 13:
                return Category.Other;
            case 9:
            default:
                return Category.All;
        }
    }

    /**
     * Categories without a case return null; passed as a ContentResolver selection, null applies
     * no filter.
     */
    public static String getSelection(Category category) {
        switch (category) {

            case Picture:
                return pictureSelection;
            case Music:
                return musicSelection;
            case Video:
                return videoSelection;
            case Zip:
                return zipSelection;
            case Apk:
                return apkSelection;
            case Doc:
                return documentSelection;
            case Large:
                return largeFileSelection;
            case Old:
                // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 exceeds the int range, hence the L; the
                // millisecond cutoff is divided by 1000 to compare with date_modified in seconds,
                // e.g. 1,700,000,000,000 ms gives 1,697,408,000.
                return oldFileSelection + Long.toString((System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L) / 1000);
            default:
                return null;
        }

    }

    /**
     * DownDoc, SearchAll, Root and Old have no case and fall through to the recent title shared
     * with All.
     */
    public static int getTitleRes(Category category) {
        switch (category) {

            case Picture:
                return R.string.picture_title;
            case Music:
                return R.string.audio_title;
            case Video:
                return R.string.video_title;
            case Zip:
                return R.string.compression_title;
            case Apk:
                return R.string.apk_title;
            case Doc:
                return R.string.document_title;
            case Down:
                return R.string.download;
            case Favorite:
                return R.string.favorite;
            case Large:
                return R.string.large;
            case Other:
                return R.string.storage_other_unformatted;
            case All:
            default:
                return R.string.recent;
        }
    }

    /**
     * Inverse of getCategory for every category except Old, which falls to 9 and so comes back as
     * All.
     */
    public static int getCategoryIndex(Category category) {
        switch (category) {
            case Picture:
                return 0;
            case Music:
                return 1;
            case Video:
                return 2;
            case Zip:
                return 3;
            case Apk:
                return 4;
            case Doc:
                return 5;
            case Down:
                return 6;
            case DownDoc:
                return 7;
            case Favorite:
                return 8;
            case Large:
                return 10;
            case SearchAll:
                return 11;
            case Root:
                return 12;
            case Other:
                return 13;
            case All:
            default:
                return 9;
        }
    }

    /**
     * Only pictures, music and video use their own media tables; the other listed categories query
     * the generic Files table.
     */
    public static Uri getCategoryUri(Category category) {
        Uri uri = null;
        switch (category) {

            case Picture:
                uri = MediaStore.Images.Media.getContentUri("external");
                break;
            case Music:
                uri = MediaStore.Audio.Media.getContentUri("external");
                break;
            case Video:
                uri = MediaStore.Video.Media.getContentUri("external");
                break;
            case Zip:
            case Apk:
            case Doc:
            case Down:
            case Favorite:
            case Large:
            case Old:
            case SearchAll:
            case All:
                uri = MediaStore.Files.getContentUri("external");
                break;
            // DownDoc, Root and Other reach here, so callers get a null Uri for them.
            default:
                uri = null;
        }
        return uri;
    }
}
