/*
 * Answers content queries for picture lists with a cursor of one column, "uri", holding one row
 * per file whose uri FileOperations.getUri can produce. queryCategory reads the "category" query
 * parameter and routes to the download, recent, directory or picture branch; a missing or unknown
 * category gives null. The download, recent and picture branches read the shared CategoryCache
 * singleton and load a category on the spot through FileLoadManager when the cache has not loaded
 * it yet. The directory branch lists the folder itself. The directory, download and recent
 * branches keep only image files and apply sort or hidden-file settings from SharePreferenceUtil,
 * while the picture branch uses Picture data as cached.
 */
package com.ixlalor.filemanager.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.MimeUtil;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.lib.app.GestureBarApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class PictureFileProvider implements CursorQueryHandler {
    private final static String TAG = "OpPictureFileRepository";


    //专辑
    private Cursor loadAlbum(long bucketId) {
        // The whole Picture list is regrouped by bucket on every call, and only the requested
        // group is used.
        MatrixCursor matrixCursor = newCursor();
        ArrayList<FileItem> files = loadedFiles(MediaCategories.Category.Picture);

        HashMap<Long, ArrayList<FileItem>> listHashMap = groupByBucket(files);
        ArrayList<FileItem> fileItems = listHashMap.get(bucketId);
        // A bucket id that no file carries yields an empty cursor, not null; this includes the -1
        // that queryCategory passes when bucketId is absent.
        if (fileItems == null) {
            return matrixCursor;
        }
        Uri fileUri;

        for (FileItem fileItem : fileItems) {
            fileUri = FileOperations.getUri(fileItem);
            if (fileUri != null) {
                Object[] columns = new Object[]{fileUri.toString()};
                matrixCursor.addRow(columns);
            }
        }

        return matrixCursor;
    }

    /**
     * Lists one folder directly instead of going through CategoryCache. It returns null, not an
     * empty cursor, when path is not a directory path; otherwise it returns images only, shown or
     * hidden according to the hidden-files setting and ordered by the global file sort mode.
     */
    private Cursor queryPath(String path) {
        if (!FileOperations.isDirectoryPath(path)) {
            return null;
        }

        MatrixCursor matrixCursor = newCursor();

        boolean showHiddenFile = SharePreferenceUtil.isShowHiddenFiles(appContext());
        ArrayList<FileItem> fileItems = FileOperations.listFiles(appContext(), path, showHiddenFile);
        // filterImages turns an empty listing into null, so the test below checks for both null
        // and empty.
        fileItems = filterImages(fileItems);
        SortOrder sortOrder = SortOrder.fromValue(SharePreferenceUtil.getFileSortMode(appContext()));
        fileItems = FileOperations.sortFiles(appContext(), fileItems, sortOrder, null);

        if (fileItems == null || fileItems.size() == 0) {
            return matrixCursor;
        }
        Uri fileUri;

        for (FileItem fileItem : fileItems) {
            // Items still at media id -1 have their id looked up through the app context before
            // FileOperations.getUri runs on them.
            if (fileItem.getMediaId() == -1) {
                fileItem.queryMediaId(appContext());
            }
            fileUri = FileOperations.getUri(fileItem);
            if (fileUri != null) {
                Object[] columns = new Object[]{fileUri.toString()};
                matrixCursor.addRow(columns);
            }
        }

        return matrixCursor;
    }

    /**
     * type is matched without regard to case, so "ALL" also selects queryAll. Any other type, null
     * included, returns null, and bucketId matters only for "album".
     */
    private Cursor queryByType(String type, Long bucketId) {
        if ("all".equalsIgnoreCase(type)) {
            return queryAll();
        } else if ("album".equalsIgnoreCase(type)) {
            return loadAlbum(bucketId);
        }
        return null;
    }

    //create cursor
    private MatrixCursor newCursor() {
        // The single "uri" column is the cursor layout that every query branch shares; each row
        // holds one uri string.
        return new MatrixCursor(new String[]{"uri"});
    }

    //过滤出图片文件
    private ArrayList<FileItem> filterImages(ArrayList<FileItem> fileItems) {
        // Null or empty input gives null rather than an empty list, which is why every caller
        // tests for null. Otherwise a new list keeps the image items in their input order.
        if (fileItems == null || fileItems.size() == 0) {
            return null;
        }

        ArrayList<FileItem> imageItems = new ArrayList<>();
        for (FileItem item : fileItems) {
            if (isImageFile(item)) {
                imageItems.add(item);
            }
        }

        return imageItems;
    }

    /**
     * An item is an image when its MIME type starts with "image/". A stored mimeType wins; only an
     * empty one falls back to MimeUtil's guess from the file name. Null items and types that
     * cannot be determined count as non-images.
     */
    private static boolean isImageFile(FileItem fileItem) {
        if (fileItem == null) {
            return false;
        }

        String mime = TextUtils.isEmpty(fileItem.mimeType)
                ? MimeUtil.getMimeTypeFromFileName(fileItem.name)
                : fileItem.mimeType;
        Logger.logDebugIfEnabled(TAG, "isImageFile -> mime = " + mime);

        if (TextUtils.isEmpty(mime)) {
            return false;
        } else {
            return mime.startsWith("image/");
        }
    }

    /**
     * The cached files of a category. A process that has not loaded it yet (an outside caller
     * starts it cold) loads it first; All is merged from every category it holds.
     */
    private static ArrayList<FileItem> loadedFiles(MediaCategories.Category category) {
        CategoryCache cache = CategoryCache.getInstance();
        if (!cache.isLoaded(category)) {
            if (category == MediaCategories.Category.All) {
                for (MediaCategories.Category merged : MediaCategories.categories) {
                    // Large is skipped along with All itself, matching the categories that
                    // CategoryCache.rebuildAll merges into All. Categories that are already loaded
                    // are not loaded again.
                    if (merged != MediaCategories.Category.All && merged != MediaCategories.Category.Large
                            && !cache.isLoaded(merged)) {
                        new FileLoadManager(appContext(), merged).loadFilesNow();
                    }
                }
            } else {
                new FileLoadManager(appContext(), category).loadFilesNow();
            }
        }
        return cache.getFiles(category);
    }

    /**
     * Every cache load and preference read in this class uses the application context, never a
     * caller's context.
     */
    private static Context appContext() {
        return GestureBarApplication.getAppContext();
    }

    /**
     * Maps each bucketId to that bucket's files in input order. Null input gives an empty map, so
     * loadAlbum's lookup then finds nothing.
     */
    private HashMap<Long, ArrayList<FileItem>> groupByBucket(ArrayList<FileItem> fileItems) {
        HashMap<Long, ArrayList<FileItem>> listHashMap = new HashMap<>();

        if (fileItems != null) {
            for (FileItem fileItem : fileItems) {
                if (listHashMap.containsKey(fileItem.bucketId)) {
                    listHashMap.get(fileItem.bucketId).add(fileItem);
                } else {
                    ArrayList<FileItem> itemList = new ArrayList<>();
                    itemList.add(fileItem);
                    listHashMap.put(fileItem.bucketId, itemList);
                }
            }
        }

        return listHashMap;
    }

    //获取所有图片
    private Cursor queryAll() {
        MatrixCursor matrixCursor = newCursor();

        // The returned list is ignored. The call is made only so that Picture gets loaded, because
        // getAllFiles reads the picture grid that CategoryCache.putFiles builds for that category.
        loadedFiles(MediaCategories.Category.Picture);
        ArrayList<FileItem> fileItems = CategoryCache.getInstance().getAllFiles();

        Uri fileUri;

        for (FileItem fileItem : fileItems) {
            fileUri = FileOperations.getUri(fileItem);
            if (fileUri != null) {
                Object[] columns = new Object[]{fileUri.toString()};
                matrixCursor.addRow(columns);
            }
        }

        return matrixCursor;
    }

    //下载目录
    private Cursor queryDownloads() {
        // Images from the Down category, sorted by the sort mode saved for Down rather than the
        // global file sort mode that queryPath uses.
        MatrixCursor matrixCursor = newCursor();

        // 获取下载路径下的图片文件
        ArrayList<FileItem> downloadFiles = loadedFiles(MediaCategories.Category.Down);

        if (downloadFiles == null || downloadFiles.size() == 0) {
            return matrixCursor;
        }

        ArrayList<FileItem> imageFiles = filterImages(downloadFiles);
        Logger.logDebugIfEnabled(TAG, "imageFiles = " + (imageFiles != null ? imageFiles.size() : -1));

        //对图片进行排序
        SortOrder sortOrder = SortOrder.fromValue(SharePreferenceUtil.getSortMode(appContext(), MediaCategories.Category.Down));
        imageFiles = FileOperations.sortFiles(appContext(), imageFiles, sortOrder, null);

        // Checked again because the downloads can contain files but no images at all.
        if (imageFiles == null || imageFiles.size() == 0) {
            return matrixCursor;
        }

        Uri fileUri;

        for (FileItem fileItem : imageFiles) {
            fileUri = FileOperations.getUri(fileItem);
            Logger.logDebugIfEnabled(TAG, "queryDownloadPictureFile -> fileUri = " + fileUri);
            if (fileUri != null) {
                Object[] columns = new Object[]{fileUri.toString()};
                matrixCursor.addRow(columns);
            }
        }

        return matrixCursor;
    }

    //最近添加
    private Cursor queryRecent() {
        // Recent images come from the merged All category: loadedFiles may first load every merged
        // category, then FileOperations.filterRecentFiles picks the recent items, and non-images
        // are dropped last.
        MatrixCursor matrixCursor = newCursor();

        ArrayList<FileItem> allFiles = loadedFiles(MediaCategories.Category.All);
        ArrayList<FileItem> recentFiles = filterImages(FileOperations.filterRecentFiles(appContext(), allFiles));

        if (recentFiles == null || recentFiles.size() == 0) {
            return matrixCursor;
        }

        Uri fileUri;

        for (FileItem fileItem : recentFiles) {
            fileUri = FileOperations.getUri(fileItem);
            Logger.logDebugIfEnabled(TAG, "queryRecentPictureFile -> fileUri = " + fileUri);
            if (fileUri != null) {
                Object[] columns = new Object[]{fileUri.toString()};
                matrixCursor.addRow(columns);
            }
        }

        return matrixCursor;
    }


    /**
     * Only the uri is used; projection, selection, selection arguments and sort order are ignored.
     * The current thread is logged to show which thread serves the query.
     */
    @Override
    public Cursor query(  @NonNull Uri uri,  @Nullable String[] projection,  @Nullable String selection,  @Nullable String[] selectionArgs,  @Nullable String sortOrder) {
        Logger.logDebugIfEnabled(TAG, Thread.currentThread().toString());

        return queryCategory(uri);
    }

    /**
     * A null uri, an empty category or any value other than the four handled ones returns null.
     * Example: "?category=picture&type=album&bucketId=42" reaches loadAlbum(42).
     */
    public Cursor queryCategory(Uri uri) {
        if (uri == null) {
            return null;
        }

        String category = uri.getQueryParameter("category");

        if (TextUtils.isEmpty(category)) {
            return null;
        }

        Cursor cursor = null;

        switch(category) {
            case "download":
                cursor = queryDownloads();
                break;
            case "recent":
                cursor = queryRecent();
                break;
            case "directory":
                String path = uri.getQueryParameter("path");
                cursor = queryPath(path);
                break;
            case "picture": {
                // select an album
                String type = uri.getQueryParameter("type");
                String bucketIdStr = uri.getQueryParameter("bucketId");
                // A missing bucketId becomes -1, while a non-numeric one makes Long.valueOf throw
                // NumberFormatException out of the query.
                Long bucketId = bucketIdStr != null ? Long.valueOf(bucketIdStr) : -1L;

                cursor = queryByType(type, bucketId);
            }
                break;
        }
        return cursor;
    }
}
