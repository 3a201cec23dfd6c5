package com.ixlalor.filemanager.item;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixlalor.filemanager.util.MediaCategories;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

/**
 * A file or folder the program lists: where it is (path, and for provider files its authority and
 * document id; mediaId is its media store row or -1), what it is, and what the screens show for it.
 */
public class FileItem implements Comparable<FileItem> {

    /** Pictures smaller than this are left out when small photos are filtered. */
    private static final long SMALL_PHOTO_BYTES = 30 * 1024;

    public long mediaId = -1L;

    public String authority;

    public String documentId;

    public Uri uri;

    public String path;

    public String name;

    public String mimeType;

    public String extension;

    public long size;

    public long lastModified;

    public FileItem parent;

    public String parentPath;

    public String sourcePath;

    public String archivePath;

    public String companionPath;

    public String displayPath;

    public String extra;

    public String tag;

    public String label;

    public String shareTitle;

    public String description;

    public String duration;

    public String sizeText;

    public String modifiedText;

    public String volumeName;

    public String volumeLabel;

    public String dateKey;

    public String bucketName;

    public long bucketId;

    public int groupIndex;

    public int sectionId;

    public int category;

    public int subCategory;

    public int fileType;

    public int rotation;

    /** For an APK: 1 when its package is installed, 0 when not, -1 before loadDetails. */
    public int state = -1;

    public int itemCount;

    public int fileCount = -1;

    public int folderCount = -1;

    public byte[] thumbnail;

    public FileItem() {
    }

    public FileItem(String path, String name, long size, long lastModified) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        if (path != null) {
            this.parentPath = new File(path).getParent();
        }
        this.extension = extensionOf(name);
        this.mimeType = mimeTypeOf(name);
    }

    public static FileItem fromFile(File file) {
        return file.isDirectory()
                ? new FolderItem(file.getAbsolutePath(), file.getName(), 0L, file.lastModified())
                : new FileItem(file.getAbsolutePath(), file.getName(), file.length(), file.lastModified());
    }

    /** A media store row: _id, _data, _size and date_modified (seconds); the other columns if asked. */
    public static FileItem fromCursor(Cursor cursor) {
        String path = string(cursor, MediaStore.MediaColumns.DATA);
        String name = string(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null && path != null) {
            name = new File(path).getName();
        }
        FileItem item = new FileItem(path, name, number(cursor, MediaStore.MediaColumns.SIZE),
                number(cursor, MediaStore.MediaColumns.DATE_MODIFIED) * 1000L);
        item.mediaId = cursor.getColumnIndex(MediaStore.MediaColumns._ID) < 0 ? -1L
                : number(cursor, MediaStore.MediaColumns._ID);
        String mime = string(cursor, MediaStore.MediaColumns.MIME_TYPE);
        if (mime != null) {
            item.mimeType = mime;
        }
        return item;
    }

    /** A media store picture row: also its bucket (the folder it is in) and orientation. */
    public static FileItem fromPictureCursor(Cursor cursor) {
        FileItem item = fromCursor(cursor);
        item.bucketId = number(cursor, MediaStore.Images.ImageColumns.BUCKET_ID);
        item.bucketName = string(cursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        item.rotation = (int) number(cursor, MediaStore.Images.ImageColumns.ORIENTATION);
        return item;
    }

    /** A documents provider row of the given authority. */
    public static FileItem fromCursor(Context context, Cursor cursor, String authority) {
        FileItem item = new FileItem();
        item.authority = authority;
        item.documentId = string(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        item.name = string(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        item.mimeType = string(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE);
        item.size = number(cursor, DocumentsContract.Document.COLUMN_SIZE);
        item.lastModified = number(cursor, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        item.extension = extensionOf(item.name);
        if (authority != null && item.documentId != null) {
            item.uri = DocumentsContract.buildDocumentUri(authority, item.documentId);
        }
        return item;
    }

    public boolean isDirectory() {
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            return true;
        }
        return path != null && new File(path).isDirectory();
    }

    public String getKey() {
        return path;
    }

    public long getMediaId() {
        return mediaId;
    }

    /** Looks up the media store row of this path; mediaId stays -1 when there is none. */
    public void queryMediaId(Context context) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                mediaId = cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            mediaId = -1L;
        }
    }

    /** A row the file system still holds. */
    public boolean isValid() {
        return path != null && new File(path).exists();
    }

    public boolean isFiltered(boolean filterSmallPhoto, MediaCategories.Category type) {
        return filterSmallPhoto && type == MediaCategories.Category.Picture && size < SMALL_PHOTO_BYTES;
    }

    public boolean matchesQuery(String query) {
        return name != null && query != null
                && name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
    }

    /** Reads size, time and, for a folder, the number of files and folders in it. */
    public void loadDetails(CancellationSignal signal) {
        if (path == null) {
            return;
        }
        File current = new File(path);
        lastModified = current.lastModified();
        File[] children = current.listFiles();
        if (children == null) {
            size = current.length();
            return;
        }
        int files = 0;
        int folders = 0;
        for (File child : children) {
            if (signal != null && signal.isCanceled()) {
                return;
            }
            if (child.isDirectory()) {
                folders++;
            } else {
                files++;
            }
        }
        fileCount = files;
        folderCount = folders;
        itemCount = files + folders;
    }

    public void loadDetails(Context context, CancellationSignal signal) {
        loadDetails(signal);
        loadDetails(context);
    }

    /** For an APK: the app's label as description, and whether it is installed. */
    public void loadDetails(Context context) {
        if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            state = 0;
            return;
        }
        ApplicationInfo app = info.applicationInfo;
        if (app != null) {
            app.sourceDir = path;
            app.publicSourceDir = path;
            description = String.valueOf(app.loadLabel(pm));
        }
        try {
            pm.getPackageInfo(info.packageName, 0);
            state = 1;
        } catch (PackageManager.NameNotFoundException e) {
            state = 0;
        }
    }

    /** A small PNG of a picture or video, kept in thumbnail. */
    public void loadThumbnail(Context context) {
        if (path == null || mimeType == null) {
            return;
        }
        Bitmap bitmap = null;
        if (mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(path, options);
        } else if (mimeType.startsWith("video/")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            thumbnail = out.toByteArray();
        }
    }

    /** Deletes the file (a folder with all it holds) and its media store row. */
    public boolean delete(Context context) {
        boolean deleted = deleteTree(new File(path));
        if (deleted && mediaId != -1L) {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external", mediaId), null, null);
        }
        return deleted;
    }

    /** Items are one file each: ordered by path (the selection set relies on it), then name. */
    @Override
    public int compareTo(FileItem other) {
        int byPath = String.valueOf(path).compareTo(String.valueOf(other.path));
        return byPath != 0 ? byPath : String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    private static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mimeTypeOf(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(name));
        return type == null ? "application/octet-stream" : type;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }
}
