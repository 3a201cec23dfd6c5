/*
 * Static helpers that list, describe, sort, create, copy, rename, delete and share files. They
 * work on java.io.File paths and, for some operations, on document-provider URIs and MediaStore
 * rows. Listing builds OPFile and OPDirectory objects through createFileObject or
 * OPFile.formDocumentCursor, which sortFile then orders with folders first, while fillFileCount
 * and getFileSize add child counts and recursive sizes. Most directory walks go through
 * opListFiles, which turns listing errors into null, and long operations poll a CancellationSignal
 * between entries. Deletion and copying report through a ProgressChangeListener, and
 * media-database cleanup runs either inline or on new background threads.
 */
package com.ixlalor.filemanager.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.OPPackageHelper;
import com.ixlalor.filemanager.model.OPDirectory;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.util.PinyinConverter;
import com.ixlalor.filemanager.operation.ProgressChangeListener;
import com.ixlalor.filemanager.operation.SpaceWeakException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

/**
 * Holds only static members; every method works from its arguments, and the constants below are
 * read but never reassigned.
 */
public final class FileUtil {
    /**
     * One mebibyte (1,048,576 bytes); copyFile uses it for both stream buffers and for the chunk
     * array, so each read and each progress callback covers at most this many bytes.
     */
    private static final int BUFFER_SIZE = 1 * 1024 * 1024;
    /**
     * Compound suffixes that getExtension returns whole, so a name such as "a.tar.gz" yields
     * "tar.gz" rather than "gz".
     */
    private static final String[] COMPRESSED_TAR = new String[] {
            "tar.gz", "tar.bz2", "tar.lzma"
    };

    /**
     * get the file's extension name.
     *
     * @param fileName file path
     * @return return null if there is no extension.
     */
    public static String getExtension(String fileName) {
        String result = null;

        if (fileName != null) {
            final int pos = fileName.lastIndexOf('.');

            // A dot at index 0, as in ".profile", counts as no extension and gives null; a
            // trailing dot, as in "name.", yields an empty string rather than null.
            if (pos != -1 && pos != 0) {
                final int count = COMPRESSED_TAR.length;
                // The compound check runs only once a usable dot is found, and it returns early so
                // the single-suffix substring below is skipped.
                for (int i = 0; i < count; i++) {
                    if (fileName.endsWith("." + COMPRESSED_TAR[i])) {
                        return COMPRESSED_TAR[i];
                    }
                }

                result = fileName.substring(pos + 1);
            }
        }

        return result;
    }

    /**
     * Returns everything before the last dot, using the same dot rules as getExtension but without
     * the compound tar suffixes, so "a.tar.gz" gives "a.tar"; null input or a name with no usable
     * dot gives null.
     */
    public static String getFileNamePre(String fileName) {
        String result = null;

        if (fileName != null) {
            final int pos = fileName.lastIndexOf('.');

            if (pos != -1 && pos != 0) {
                result = fileName.substring(0, pos);
            }
        }

        return result;
    }

    /**
     * Prefers the canonical path, which resolves "." and ".." segments and symbolic links; if that
     * lookup throws, it falls back to the absolute path, which only prefixes the working
     * directory.
     */
    public static String getAbsPath(String path) {
        String abspath = null;
        try {
            abspath = new File(path).getCanonicalPath();
        } catch (Exception e) {
            abspath = new File(path).getAbsolutePath();
        }
        return abspath;
    }

    /**
     * Lists the direct entries of dir as OPFile objects in the order listFiles returns them. The
     * signal must be non-null and is checked before listing and before each entry, so a
     * cancellation returns the entries built so far. An unreadable or missing directory gives an
     * empty list.
     */
    public static ArrayList<OPFile> listFileByDir(Context context, final String dir, boolean showHidden, CancellationSignal signal) {
        final ArrayList<OPFile> fileList = new ArrayList<OPFile>();

        if (!signal.isCanceled()) {
            final File[] files = opListFiles(new File(dir));
            if (files != null) {
                for (int i = 0; !signal.isCanceled() && i < files.length; i++) {
                    if (!showHidden && files[i].isHidden()) {
                        continue;
                    }

                    // createFileObject checks the signal too and returns null on cancellation or
                    // error, which the null test below drops.
                    final OPFile opfile = createFileObject(files[i], signal);

                    if (opfile != null) {
                        // Durations are read only for names FileIconUtil classes as audio or
                        // video, using StorageUtil on the entry's path.
                        if ((FileIconUtil.isAudio(opfile.mName) || FileIconUtil.isVideo(opfile.mName))) {
                            opfile.mDuration = StorageUtil.getVideoDuration(context, new File(opfile.mPath));
                        }
                        // The entry whose path equals MediaStorageUtil.FILEMANAGER_DIR is left out
                        // of the listing.
                        if (MediaStorageUtil.FILEMANAGER_DIR.equals(opfile.mPath)){
                            continue;
                        }
                        fileList.add(opfile);
                    }
                }
            }
        }

        return fileList;
    }

    /**
     * Queries a document-provider URI for its child rows and converts each to an OPFile through
     * formDocumentCursor, passing the URI's authority. Rows whose name is null are dropped, and
     * names starting with a dot are kept only when showHidden is set.
     */
    public static ArrayList<OPFile> queryDocument(Context context, final Uri uri, boolean showHidden, CancellationSignal signal) {
        final ArrayList<OPFile> fileList = new ArrayList<OPFile>();
        final ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            // The cursor and the client are closed and released in the finally block, also after a
            // RemoteException.
            client = DocumentProviderUtil.acquireProviderOrThrow(resolver, uri.getAuthority());
            cursor = client.query(uri, null, null, null, null, signal);
            if (cursor != null) {
                // moveToNext runs before the signal check, so on cancellation the cursor advances
                // once more but that row is not converted.
                while(cursor.moveToNext() && !signal.isCanceled()) {
                    OPFile file = OPFile.formDocumentCursor(context, cursor, uri.getAuthority());
                    if (file.mName != null) {
                        if (!(file.mName.startsWith(".") && !showHidden)) {
                            fileList.add(file);
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            // A RemoteException is only logged; the rows gathered before it are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (client != null) {
                client.release();
            }
        }

        return fileList;
    }


    /**
     * Builds an OPDirectory with size 0 for directories, or an OPFile with the byte length for
     * anything else, both under the absolute path. Returns null when the signal is already
     * cancelled or any file query throws.
     */
    public static OPFile createFileObject(final File file, CancellationSignal signal) {
        try {
            if (signal.isCanceled()) {
                return null;
            }

            final long modify = file.lastModified();

            if (file.isDirectory()) {
                return new OPDirectory(file.getAbsolutePath(), file.getName(), 0, modify);
            } else {
                return new OPFile(file.getAbsolutePath(), file.getName(), file.length(), modify);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only regular files produce an object, and the path is kept exactly as passed; null paths,
     * missing files, directories and failed queries all yield null.
     */
    public static OPFile createFileObject(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    long modify = file.lastModified();

                    if (file.isFile()) {
                        return new OPFile(path, file.getName(), file.length(), modify);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Stores in opfile the number of direct child folders and direct child files, without
     * recursing. Hidden children count only when showHidden is true. If cancellation happens
     * mid-loop, the partial counts are still written; if the path does not exist, the existing
     * counts are left untouched.
     */
    public static OPFile fillFileCount(final OPFile opfile, boolean showHidden, CancellationSignal signal) {
        if (signal.isCanceled()) {
            return opfile;
        }
        final File file = new File(opfile.mPath);

        if (file.exists() && !signal.isCanceled()) {
            final File[] files = opListFiles(file);
            int mFolderCount = 0;
            int mFileCount = 0;

            if (files != null && !signal.isCanceled()) {

                for (final File f : files) {

                    if (signal.isCanceled()) {
                        break;
                    }

                    // Equivalent to showHidden || !f.isHidden().
                    if ((!showHidden && !f.isHidden()) || showHidden) {
                        if (f.isDirectory()) {
                            mFolderCount++;
                        } else {
                            mFileCount++;
                        }
                    }
                }
            }

            opfile.mFolderCount = mFolderCount;
            opfile.mFileCount = mFileCount;
        }
        return opfile;
    }

    /**
     * Sums the byte lengths of all regular files below path, recursing into subdirectories. A
     * single file gives its own length, and a null, missing or unreadable path gives 0. The signal
     * must be non-null.
     */
    public static long getFileSize(final String path, CancellationSignal signal) {
        long size = 0;
        if ((path == null) || signal.isCanceled()) {
            return size;
        }
        final File file = new File(path);

        if (file.exists() && !signal.isCanceled()) {
            if (file.isDirectory() && !signal.isCanceled()) {
                final File flist[] = opListFiles(file);
                if (flist != null) {
                    for (final File f : flist) {
                        // A cancellation seen inside a directory loop makes that level return 0
                        // instead of its partial sum.
                        if (signal.isCanceled()) {
                            return 0;
                        }
                        if (f.isDirectory()) {
                            size += getFileSize(f.getAbsolutePath(), signal);
                        } else if (f.isFile()) {
                            size += f.length();
                        }
                    }
                }
            } else if (file.isFile() && !signal.isCanceled()) {
                size = file.length();
            }
        }

        return size;
    }

    /**
     * Sorts the given list in place and returns it. Directories always come before files, and
     * within each group doCompare decides the order. A cancelled signal leaves the list unsorted,
     * a null signal is allowed, and a null list is returned as null.
     */
    public static ArrayList<OPFile> sortFile(final Context context, ArrayList<OPFile> list, final FileSortMode sortMode, final CancellationSignal signal) {
        if (signal != null && signal.isCanceled()) {
            // Do nothing
        } else if (list == null) {
            list = null;
        } else {
            Collections.sort(list, new Comparator<OPFile>() {
                @Override
                public int compare(OPFile object1, OPFile object2) {
                    final boolean isFolder1 = isOPDirectory(object1);
                    final boolean isFolder2 = isOPDirectory(object2);

                    // Mixed pairs are settled here without consulting the sort mode: an
                    // OPDirectory against an OPFile always gives -1, keeping folders on top in
                    // every mode.
                    if (isFolder1 || isFolder2) {
                        if (isFolder1 && isFolder2) {
                            return doCompare(context, object1, object2, sortMode);
                        }
                        return isFolder1 ? -1 : 1;
                    }
                    return doCompare(context, object1, object2, sortMode);
                }
            });
        }
        return list;
    }
    /**
     * Picks the comparison by matching sortMode's id against each FileSortMode constant. Names and
     * types compare case-insensitively through mSortName and mSortType, and the descending modes
     * negate the ascending result. An id matching none of the constants falls back to
     * OPFile.compareTo.
     */
    private static int doCompare(Context context, final OPFile object1, final OPFile object2, final FileSortMode sortMode) {
        int result = -1;
        if (sortMode.getId() == FileSortMode.NAME_ASC.getId()) {
            result = object1.mSortName.compareToIgnoreCase(object2.mSortName);
        } else if (sortMode.getId() == FileSortMode.NAME_DESC.getId()) {
            result = object1.mSortName.compareToIgnoreCase(object2.mSortName) * -1;
        } else if (sortMode.getId() == FileSortMode.DATE_ASC.getId()) {
            result = Long.compare(object1.mModifyTime, object2.mModifyTime);
        } else if (sortMode.getId() == FileSortMode.DATE_DESC.getId()) {
            result = Long.compare(object1.mModifyTime, object2.mModifyTime) * -1;
        } else if (sortMode.getId() == FileSortMode.SIZE_ASC.getId()) {
            // Two directories are ordered by name ascending in both size directions, because
            // listed directories carry size 0; files compare by mSize.
            result = isOPDirectory(object1) && isOPDirectory(object2) ? object1.mSortName.compareToIgnoreCase(object2.mSortName)
                    : Long.compare(object1.mSize, object2.mSize);
        } else if (sortMode.getId() == FileSortMode.SIZE_DESC.getId()) {
            result = isOPDirectory(object1) && isOPDirectory(object2) ? object1.mSortName.compareToIgnoreCase(object2.mSortName)
                    : Long.compare(object1.mSize, object2.mSize) * -1;
        } else if (sortMode.getId() == FileSortMode.TYPE_ASC.getId()){
            // Two typed entries compare by type, and two untyped entries compare by name
            // ascending. When only one side has a type, the result is 1 if the first is typed and
            // stays at the initial -1 otherwise, so untyped entries come before typed ones.
            boolean isEmpty1 = TextUtils.isEmpty(object1.mSortType);
            boolean isEmpty2 = TextUtils.isEmpty(object2.mSortType);
            if (!isEmpty1 && !isEmpty2) {
                result = object1.mSortType.compareToIgnoreCase(object2.mSortType);
            } else if (isEmpty1 && isEmpty2) {
                result = object1.mSortName.compareToIgnoreCase(object2.mSortName);
            } else if (!isEmpty1) {
                result = 1;
            }
       } else if (sortMode.getId() == FileSortMode.TYPE_DESC.getId()) {
            boolean isEmpty1 = TextUtils.isEmpty(object1.mSortType);
            boolean isEmpty2 = TextUtils.isEmpty(object2.mSortType);
            if (!isEmpty1 && !isEmpty2) {
                // Only the typed-versus-typed case is negated; the untyped cases below behave
                // exactly as in TYPE_ASC.
                result = object1.mSortType.compareToIgnoreCase(object2.mSortType) * -1;
            } else if (isEmpty1 && isEmpty2) {
                result = object1.mSortName.compareToIgnoreCase(object2.mSortName);
            } else if (!isEmpty1) {
                result = 1;
            }
       } else {
            // Reached when the id matches no known mode.
            result = object1.compareTo(object2);
        }
        return result;
    }

    public static final String ROOT_DIRECTORY = "/";
    /**
     * A byte limit rather than a character limit: createCopyName compares it with
     * getBytes().length of the candidate name.
     */
    public static final int FILENAME_CHAR_LIMIT = 255;
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int before
     * being widened to long; filterRecentFiles subtracts it from the current time.
     */
    private static long SEVEN_DAY = 1000 * 60 * 60 * 24 * 7;
    /**
     * The constant STR_USB.
     */
    public static final String STR_USB = "usb";

    /**
     * Check if the OPFile object is OPDirectory
     *
     * @param file
     * @return boolean isFolder
     */
    public static boolean isOPDirectory(final OPFile file) {
        return file instanceof OPDirectory;
    }

    /**
     * Retrieve the File Name from its path
     *
     * @param path of the file
     * @return {@link String}
     */
    public static String getNameByPath(final Context context, final String path) {
        // Returns null when the path is missing or hidden. The empty-name case covers paths such
        // as "/", where File.getName() is empty and the path itself is returned instead.
        final File file = new File(path);
        if (file != null && file.exists() && !file.isHidden()) {
            return file.getName().length() == 0 ? file.getPath() : file.getName();
        }
        return null;
    }

    /**
     * To retrieve the valid folder name; checks for any folder with same name and returns a new folder name
     *
     * @param parentFolder
     * @return {@link String}
     */
    public static String getValidFolderName(final Context context, final String parentFolder) {
        // Starts from the base name formatted with an empty index, then raises the index each time
        // a sibling with the current candidate name is met. If parentFolder is null or missing,
        // the base name is returned unchanged.
        String newFolderName = getFolderName(context, "");
        if (parentFolder != null) {
            File folderDir = new File(parentFolder);
            if (folderDir.exists()) {
                File[] allFiles = opListFiles(folderDir);
                ArrayList<File> allFileLists = new ArrayList<File>();
                if (allFiles != null) {
                    for (File file : allFiles) {
                        allFileLists.add(file);
                    }
                }

                // Sorting by name length first, then by name, lets a single pass meet taken
                // candidates in the order their index grows, as long as a larger index gives a
                // name at least as long.
                Collections.sort(allFileLists, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        int length1 = file1.getName().length();
                        int length2 = file2.getName().length();
                        return length1 == length2 ? file1.getName().compareTo(file2.getName()) : length1 > length2 ? 1 : -1;
                    }
                });

                int count = 0;
                for (File file : allFileLists) {
                    String fileName = file.getName();
                    if (newFolderName.equals(fileName)) {
                        // The pre-increment makes the first replacement use index 1; later matches
                        // step on to 2, 3 and so on.
                        newFolderName = getFolderName(context, "" + ++count);
                    }
                }
            }
        }
        return newFolderName;
    }

    /**
     * To create new folder name by concatenating given index to default folder
     *
     * @param index folder name index
     * @return {@link String}
     */
     public static String getFolderName(final Context context, final String index) {
         // Fills the new_folder_name string resource with index and trims the result, so an empty
         // index leaves no surrounding whitespace.
         return String.format(context.getResources().getString(R.string.new_folder_name), index).trim();
     }

    /**
     * Returns false only when parentFolder is an existing directory holding an entry named exactly
     * name (case-sensitive). A null, missing, non-directory or unreadable parent, or a null name,
     * gives true.
     */
    public static boolean isValidName(String parentFolder, String name) {
        if (parentFolder != null) {
            File folderDir = new File(parentFolder);
            if (folderDir.exists() && folderDir.isDirectory()) {
                File[] allFiles = opListFiles(folderDir);
                if (allFiles != null) {
                    for (File file : allFiles) {
                        if (name != null && name.equals(file.getName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * To create a new file in the given path
     *
     * @param filePath of the folder
     * @param fileName name of the file to be created
     * @return {@link boolean}
     */
    public static boolean createFile(String filePath, String fileName) {
        boolean isCreated = false;

        if (filePath != null && fileName != null) {
            File file1 = new File(filePath);
            if (file1.isDirectory()) {
                // An existing file or a failed creation returns false, and an IOException is
                // logged rather than thrown.
                File file = new File(filePath + "/" + fileName);
                if (!file.exists()) {
                    try {
                       isCreated = file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isCreated;
    }

    /**
     * To create a new directory in the given path
     *
     * @param dirPath of the folder
     * @param folderName name of the file to be created
     * @return {@link boolean}
     */
    public static boolean createFolder(String dirPath, String folderName) {
        boolean isCreated = false;

        if (dirPath != null && folderName != null) {
            File file1 = new File(dirPath);
            if (file1.isDirectory()) {
                File folder = new File(dirPath + "/" + folderName);
                // Short-circuit: mkdir runs only when the name is free, so an existing folder or
                // file of that name gives false; mkdir creates a single level only.
                isCreated = !folder.exists() && folder.mkdir();
            }
        }

        return isCreated;
    }

    /**
     * To convert the bytes into respective data unit
     *
     * @param context
     * @param bytes   length value
     * @return {@link String}
     */
    public static String getHumanReadableSize(final Context context, long bytes) {
        final Resources resources = context.getResources();
        final int sizes[] = {R.string.size_bytes, R.string.size_kilobytes, R.string.size_megabytes, R.string.size_gigabytes};
        // Divides by 1024 per step until the value is below 1024, then rounds to two decimals. For
        // example, 1536 bytes becomes 1.5 after one division and prints as 1.5 with the kilobytes
        // label, while 500 bytes prints as 500.0 with the bytes label.
        double size = bytes;

        for (int i = 0, count = sizes.length; i < count; i++) {
            if (size < 1024) {
                double cleanSize = Math.round(size * 100);
                return Double.toString(cleanSize / 100) + " " + resources.getString(sizes[i]);
            }

            size = size / 1024;
        }

        // Reached only when the value is still 1024 or more after the last division; the last unit
        // label is used.
        double cleanSize = Math.round(size * 100);
        return Double.toString(cleanSize / 100) + " " + resources.getString(sizes[sizes.length - 1]);
    }

    /**
     * To convert the duration into respective data format
     *
     * @param duration in milliseconds
     * @return {@link String}
     */
    public static String getCorrectDuration(final long duration) {
        // Splits the duration with integer division, dropping milliseconds. For example, 3,725,000
        // ms gives 3725 s, 62 min and 1 h, printed as 01:02:05. Hours are not wrapped, so 100
        // hours prints as 100.
        final long iSeconds = duration / 1000;
        final long iMinutes = iSeconds / 60;
        final long iHours = iMinutes / 60;
        final long iSecondsRemainder = iSeconds % 60;

        return String.format("%02d:%02d:%02d", iHours, iMinutes % 60, iSecondsRemainder);
    }

    /**
     * To remove the deleted file from Media Store DB
     *
     * @param resolver
     * @param file
     * @return boolean
     */
    public static boolean deleteFileOnDB(ContentResolver resolver, File file) {
        boolean deletedFile = false;
        try {
            // Deletes MediaStore rows whose _data column equals the absolute path; the result is
            // true whenever the call does not throw, even if no row matched.
            resolver.delete(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.All), "_data = ?", new String[]{file.getAbsolutePath()});
            deletedFile = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedFile;
    }

    /**
     * To delete the file or folder from storage
     *
     * @param file
     * @return boolean
     */
    public static boolean deleteOnStorage(File file) {
        // Dispatches on isDirectory, so a missing path goes to deleteFileOnStorage and yields
        // false.
        return file.isDirectory() ? deleteFolderOnStorage(file) : deleteFileOnStorage(file);
    }

    /**
     * To delete the file from storage
     *
     * @param file
     * @return boolean
     */
    private static boolean deleteFileOnStorage(File file) {
        return file.exists() ? file.delete() : false;
    }

    /**
     * To delete the folder and its contents from storage
     * @param folder
     * @return {@link boolean}
     */
    private static boolean deleteFolderOnStorage(File folder) {
        // Keeps deleting the remaining children after a failure, but the folder itself is deleted
        // only when every child was removed, since File.delete cannot remove a non-empty
        // directory.
        boolean isDeletedSuccessfully = true;
        File[] allFiles = opListFiles(folder);
        // An unreadable folder is treated as empty and goes straight to the delete attempt.
        if (allFiles != null) {
            for (int i = 0; i < allFiles.length; i++) {
                boolean isFileDeleted = allFiles[i].isDirectory() ? deleteFolderOnStorage(allFiles[i]) : deleteFileOnStorage(allFiles[i]);
                if (!isFileDeleted) {
                    isDeletedSuccessfully = false;
                }
            }
        }
        return isDeletedSuccessfully && deleteFileOnStorage(folder);
    }

    /**
     * To build a sort key from the spelling of the given name, prefixing each token by its kind
     *
     * @param selection
     * @return {@link String}
     */
    public static String getSpell(String selection) {
        // Builds the key from PinyinConverter tokens in order. Tokens of type 2, tokens of type 3,
        // and other tokens whose source starts with anything but an ASCII letter or digit each get
        // their own prefix character, so they group apart when keys are compared. Plain letter or
        // digit tokens are appended as converted.
        StringBuffer sb = new StringBuffer();
        ArrayList<PinyinConverter.PinyinToken> tokens = PinyinConverter.getInstance().tokenize(selection);
        for (PinyinConverter.PinyinToken token : tokens) {
            if (token.type == 2) {
                token.pinyin = "\u00c8" + token.pinyin;
            } else if (token.type == 3) {
                token.pinyin = "\u00ca" + token.pinyin;
            } else if (!isNumberOrCharacter(token.source.charAt(0))) {
                token.pinyin = "\u00c9" + token.pinyin;
            }
            sb.append(token.pinyin);

        }
        return sb.toString() + "";
    }

    /**
     * To check the character is an English letter or a digit
     *
     * @param c (character)
     * @return {@link boolean}
     */
    public static boolean isNumberOrCharacter(char c) {
        // Only the ASCII ranges count; accented letters, full-width digits and other scripts
        // return false.
        return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
    }

    /**
     * Check Apk is available in the device or not
     *
     * @param context
     * @param apkPath
     * @return
     */
    public static int isApkInstall(final Context context, final String apkPath) {
        // Delegates to OPPackageHelper and returns its int status unchanged.
        return OPPackageHelper.isApkInstall(context, apkPath);
    }

    /**
     * Finds the first free copy name by filling the regexpId format with name, index and extension
     * for index 1, 2, 3 and so on, stopping when no file exists at the resulting path. Directories
     * keep their full name with no extension split, and other paths split off the extension,
     * including compound tar suffixes.
     */
    @SuppressLint("StringFormatMatches")
    public static String createCopyName(Context ctx, String attemptedName, int regexpId) {
        File dst = new File(attemptedName);
        String newName;
        for (int i = 1;; i++) {
            String name;
            // dst is fixed from attemptedName, so this choice is the same on every iteration.
            if (dst.exists() && dst.isDirectory()) {
                name = attemptedName;
            } else {
                name = getNameWithoutExt(attemptedName);
            }
            String ext;
            if (getExtension(attemptedName) != null
                    && (!dst.exists() || !dst.isDirectory())) {
                ext = "." + getExtension(attemptedName);
            } else {
                ext = "";
            }
            newName = ctx.getString(regexpId, name, i, ext);
            // Compute the length of the sprintf only considering the non-number
            // attributes
            int sprintfCharSize = ctx.getString(regexpId, "", i, "").length()
                    + ext.length();
            // Remove the extra characters (that are more than than the limit of
            // FILENAME_CHAR_LIMIT bytes)
            // Ignore one character more to consider the integer 'i' being more
            // than one digit (from 1 to 9..999..99)
            while (newName.getBytes().length > FILENAME_CHAR_LIMIT) {
                // Each pass cuts the formatted suffix, the extension and one extra character off
                // the end, then re-appends suffix and extension, so the name part shrinks by one
                // character per pass. Because characters are removed while bytes are measured, a
                // multi-byte name may need several passes.
                newName = newName.substring(0,
                        newName.length() - sprintfCharSize - 1);
                newName = newName
                        + ctx.getString(regexpId, "", i, "") + ext;
            }
            // Try the next index while a file with such name is already present
            if (!new File(newName).exists()) {
                break;
            }
        }

        return newName;
    }

    /**
     * Strips the extension found by getExtension plus its dot, so "a.tar.gz" gives "a"; names
     * without a usable dot are returned whole.
     */
    private static String getNameWithoutExt(String name) {
        String ext = getExtension(name);
        if (ext != null) {
            return name.substring(0, name.length() - ext.length() - 1);
        } else {
            return name;
        }
    }

    /**
     * Wraps File.listFiles so callers get null instead of an exception for a null target, a
     * non-directory, an I/O error or a denied listing.
     */
    public static File[] opListFiles(File targetFile) {
        File[] files = null;
        try {
            if (targetFile != null) {
                files = targetFile.listFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Returns true as soon as one entry reports isFolder; an empty list gives false.
     */
    public static boolean existFolder(ArrayList<OPFile> files) {
       for (OPFile opFile : files) {
           if (opFile.isFolder()) {
               return true;
           }
       }
        return false;
    }

    /**
     * Entries whose mFileId is not -1 get a plain file URI, and entries with -1 are resolved from
     * the path through DocumentProviderUtil.
     */
    public static Uri parseUri(Context context, OPFile file) {
        Uri uri = null;
        if (file.mFileId != -1) {
            uri = Uri.fromFile(new File(file.mPath));
        } else {
            uri = DocumentProviderUtil.getFileUriByPath(context, file.mPath);
        }
        return uri;
    }

    /**
     * Builds one URI and one MIME type per entry, in the same order, then sends them as a single
     * or multiple share. Path-backed entries without an id, and vCards, use a document URI on
     * Android N and later or parseUri before that. Other path-backed entries use the MediaStore
     * files URI for their id on the external volume, and entries without a path use their
     * authority and document id.
     */
    public static void doShare(Context context, ArrayList<OPFile> files) {
        final ArrayList<Uri> uris = new ArrayList<>();
        final ArrayList<String> mimeTypes = new ArrayList<>();
        for (OPFile opFile : files) {
            String mimeType = null;
            // A stored MIME type wins; otherwise it is guessed from the name, and an unknown type
            // becomes the empty string so the single-share branch can test it.
            if (TextUtils.isEmpty(opFile.mMimeType)) {
                mimeType = MimeTypeUtil.getFileMimeType(opFile.mName);
            } else {
                mimeType = opFile.mMimeType;
            }

            if (mimeType == null) {
                mimeType = "";
            }
            if (!TextUtils.isEmpty(opFile.mPath)) {
                if (opFile.mFileId == -1 || "text/x-vcard".equals(mimeType)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uris.add(DocumentProviderUtil.getDocumentUriBypath(context, opFile.mPath));
                    } else {
                        uris.add(FileUtil.parseUri(context, opFile));
                    }
                } else {
                    uris.add(MediaStore.Files.getContentUri("external", opFile.mFileId));
                }
                mimeTypes.add(mimeType);
            } else {
                uris.add(DocumentsContract.buildDocumentUri(opFile.mAuthority, opFile.mDocumentId));
                mimeTypes.add(opFile.mMimeType);
            }
        }
        final int count = uris.size();
        if (count > 0) {
            final Intent intent = new Intent((count > 1) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            // This flag grants the receiving app read access to the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (uris.size() == 1) {
                // A known type goes straight to the system chooser with that type.
                if (!TextUtils.isEmpty(mimeTypes.get(0))) {
                    intent.setType(mimeTypes.get(0));
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.actions_share)));
                } else {
                    // Without a type, the chooser is built by hand. Each matching activity's
                    // package gets its own targeted ACTION_SEND intent, skipping packages whose
                    // names contain any of the three listed strings and packages already added,
                    // since one package can expose several matching activities.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (!resInfo.isEmpty()) {
                        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
                        final List<String> targetedPackages = new ArrayList<String>();
                        for (final ResolveInfo info : resInfo) {
                            Intent targetedShareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            targetedShareIntent.setType("*/*");
                            targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            final ActivityInfo activityInfo = info.activityInfo;
                            if (activityInfo.packageName
                                    .contains("com.google.android.apps.messaging")
                                    || activityInfo.packageName
                                    .contains("com.android.mms")
                                    || activityInfo.packageName
                                    .contains("com.google.android.talk")) {
                                continue;
                            }
                            if (targetedPackages.contains(activityInfo.packageName)) {
                                continue;
                            }
                            targetedPackages.add(activityInfo.packageName);
                            targetedShareIntent
                                    .setPackage(activityInfo.packageName);
                            targetedShareIntents.add(targetedShareIntent);
                        }
                        // If every candidate was filtered out, nothing is shown.
                        if (targetedShareIntents.isEmpty()) {
                            return;
                        }
                        // The first targeted intent becomes the chooser's main intent and the rest
                        // are offered as EXTRA_INITIAL_INTENTS; a missing handler is silently
                        // ignored.
                        final Intent chooserIntent = Intent
                                .createChooser(
                                        targetedShareIntents.remove(0),
                                        context.getResources().getString(R.string.actions_share));
                        if (chooserIntent != null) {
                            chooserIntent
                                    .putExtra(
                                            Intent.EXTRA_INITIAL_INTENTS,
                                            targetedShareIntents
                                                    .toArray(new Parcelable[0]));
                            try {
                                context.startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                            }
                        }
                    }
                }
            } else {
                // Multiple items share one type from findCommonMimeType and go out as an
                // EXTRA_STREAM list.
                intent.setType(findCommonMimeType(mimeTypes));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.actions_share)));
            }
        }
    }

    private static String findCommonMimeType(List<String> mimeTypes) {
        String commonMimeType = "*/*";

        String[] pieces = mimeTypes.get(0).split("/");
        if (pieces.length == 2) {
            String type = pieces[0];
            String subType = pieces[1];
            for (int i = 1; i < mimeTypes.size(); i++) {
                pieces = mimeTypes.get(i).split("/");
                if (pieces.length == 2) {
                    if (!subType.equals(pieces[1])) {
                        subType = "*";
                    }
                    if (!type.equals(pieces[0])) {
                        type = "*";
                        subType = "*";
                        break;
                    }
                }
            }
            commonMimeType = type + "/" + subType;
        }

        return commonMimeType;
    }

    /**
     * Counts the path itself plus every entry below it. Each directory adds its children plus one
     * for itself, and each subdirectory's own count replaces the 1 it already got among its
     * parent's children. For example, a folder holding file a and folder b with two files gives 3,
     * then 3 + 3 - 1 = 5. A file, a missing path or an unreadable directory counts as 1.
     */
    public static int countFiles(String path) {
        int count = 0;
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return 1;
            }
            count = children.length + 1;
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    count = count + countFiles(children[i].getAbsolutePath()) - 1;
                }
            }
        } else {
            count+=1;
        }
        return count;
    }

    /**
     * Deletes filePath from storage and returns whether that succeeded; a path that is already
     * gone only has its media row removed. Deleted files are inserted at the front of deleteFiles
     * when it is non-null, and the listener receives 1.0 for each file or folder processed.
     */
    public static boolean delete(ContentResolver resolver, String filePath, ProgressChangeListener progressChangeListener, ArrayList<File> deleteFiles) {
        boolean result = false;
        File file = new File(filePath);
        if (!file.exists()) {
            // not on storage; only remove its record from the media database
            result = FileUtil.deleteFileOnDB(resolver, file);
        } else if (file.isDirectory()) {
            File[] files = opListFiles(file);
            // Only a folder that lists as empty has its own row removed here, before the folder is
            // deleted.
            if (files != null && files.length == 0) {
                // empty folder; also remove its record from the media database
                FileUtil.deleteFileOnDB(resolver, file);
            }
            result = deleteFolder(resolver, file, progressChangeListener, deleteFiles);
        } else {
            // delete the single file
            result = deleteFile(resolver, file, progressChangeListener, deleteFiles);
        }
        return result;
    }

    /**
     * Depth-first: children first, then the folder itself. It stops at the first child that fails,
     * leaving the folder and any unvisited children in place, and returns false.
     */
    private static boolean deleteFolder(ContentResolver resolver, File folder, ProgressChangeListener progressChangeListener, ArrayList<File> deleteFiles) {
        boolean result = false;
        File[] childs = FileUtil.opListFiles(folder);
        if (childs != null) {
            for (int i = 0; i < childs.length; i++) {
                boolean isFileDeleted = childs[i].isDirectory() ? deleteFolder(resolver, childs[i], progressChangeListener, deleteFiles)
                        : deleteFile(resolver, childs[i], progressChangeListener, deleteFiles);
                if (!isFileDeleted) {
                    return result;
                }
            }
        }
        result = deleteFile(resolver, folder, progressChangeListener, deleteFiles);
        return result;
    }

    /**
     * A file that is already gone counts as success. Because deleted files are inserted at index
     * 0, deleteFiles ends up newest-first, so a folder sits ahead of the children deleted before
     * it. The listener is told 1.0 whether or not deletion succeeded.
     */
    private static boolean deleteFile(ContentResolver resolver, File file, ProgressChangeListener progressChangeListener, ArrayList<File> deleteFiles) {
        boolean result = true;
        if (file.exists()) {
            result = deleteFileOnStorage(file);
            if (result && deleteFiles != null) {
                deleteFiles.add(0, file);
            }
        }
        if (progressChangeListener != null) {
            progressChangeListener.onProgressChange(1.0f);
        }
          return result;
        }

    /**
     * Copies a file or a directory tree to dst. It returns false on a failed mkdir, on a
     * non-directory already at a directory's destination, or on cancellation, and copyFile turns
     * I/O failures into the declared exceptions.
     */
    public static boolean copy(File src, File dst, ProgressChangeListener listener, CancellationSignal cancellationSignal) throws SpaceWeakException, FileNotFoundException {
        return copyRecursive(src, dst, listener, cancellationSignal);
    }

    private static boolean copyRecursive(File src, File dst, ProgressChangeListener listener, CancellationSignal cancellationSignal) throws SpaceWeakException, FileNotFoundException {
        boolean result = false;
        if (src.isDirectory()) {
            // A directory is copied only if dst is absent, in which case it is created, or is
            // already a directory, in which case the contents are merged into it; an existing
            // regular file at dst aborts with false.
            if (!dst.exists() || (dst.exists() && dst.isDirectory())) {
                if (!dst.exists() && !dst.mkdir()) {
                    return result;
                }
            } else {
                return result;
            }
            File[] childs = FileUtil.opListFiles(src);
            if (childs != null) {
                // Stops at the first child that fails, and the children already copied stay in
                // place.
                for (int i = 0; i < childs.length; i++) {
                    boolean isFileCopied = copyRecursive(childs[i], new File(dst, childs[i].getName()), listener, cancellationSignal);
                    if (!isFileCopied) {
                        return result;
                    }
                }
            }
        } else {
            boolean isFileCopied = copyFile(src, dst, listener, cancellationSignal);
            if (!isFileCopied) {
                return result;
            }
        }
        return true;
    }

    /**
     * Streams src to dst in chunks of up to BUFFER_SIZE bytes, flushing after each chunk and
     * passing the chunk's byte count, not a fraction, to the listener. A cancelled signal stops
     * the loop, deletes the partial dst and returns false; the signal must be non-null.
     */
    private static boolean copyFile(File src, File dst, ProgressChangeListener listener, CancellationSignal cancellationSignal) throws SpaceWeakException, FileNotFoundException {
        boolean result = true;
        BufferedInputStream from = null;
        BufferedOutputStream to = null;
        try {
            from = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
            to = new BufferedOutputStream(new FileOutputStream(dst), BUFFER_SIZE);

            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead;
            while (!cancellationSignal.isCanceled()) {
                bytesRead = from.read(buf, 0, buf.length);
                if (bytesRead == -1) {
                    break;
                }
                to.write(buf, 0, bytesRead);
                to.flush();
                if (listener != null) {
                    listener.onProgressChange(bytesRead);
                }
            }
            if (cancellationSignal.isCanceled()) {
                result = false;
                if (dst != null && dst.exists()) {
                    dst.delete();
                }
            }
        } catch (Throwable ignored) {
            result = false;
            if (dst != null && dst.exists()) {
                dst.delete();
            }
            if (ignored.getCause() instanceof ErrnoException) {
                ErrnoException exception = (ErrnoException) ignored.getCause();
                if (exception.errno == OsConstants.ENOSPC) {
                    throw new SpaceWeakException(R.string.space_weak_message);
                }
            }
            throw new FileNotFoundException();
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception
            // already being thrown.
            if (from != null) {
                try {
                    from.close();
                } catch (Exception e) {
                }
            }
            if (to != null) {
                try {
                    to.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return result;
    }

    /**
     * On a new thread, removes each directory's own row and all rows whose path starts with the
     * directory plus "/", in both the all-files URI and DocumentProviderUtil.MY_DOWNLOAD_URI. A
     * failure for one directory is logged and the next one is still processed, and the caller is
     * not told when this finishes.
     */
    public static void deleteDirectoriesOnDB(final Context context, final ArrayList<String> dirList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String strDir : dirList) {
                    try {
                        context.getContentResolver().delete(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.All),
                                "_data=?",
                                new String[]{strDir});
                        // The trailing "/%" limits LIKE to entries inside the directory, so a
                        // sibling such as "/a/bc" is not removed along with "/a/b".
                        context.getContentResolver().delete(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.All),
                                "_data like ?",
                                new String[]{strDir + "/%"});
                        context.getContentResolver().delete(DocumentProviderUtil.MY_DOWNLOAD_URI,
                                " _data =?",
                                new String[]{strDir});
                        context.getContentResolver().delete(DocumentProviderUtil.MY_DOWNLOAD_URI,
                                " _data  like ?",
                                new String[]{strDir + "/%"});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * On a new thread, deletes media rows for the given files in batches of up to 500 paths, each
     * batch an IN list run against both URIs. The list is read later on that thread, so it must
     * not change meanwhile.
     */
    public static void deleteFileOnDBByBatch(final Context context, final ArrayList<File> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<StringBuilder> deleteSqlList = new ArrayList<StringBuilder>();
                final int count = 500;
                // loop + 1 batches are planned, and the break skips the empty one when the size is
                // an exact multiple of 500. For example, 1000 files give batches 0-499 and
                // 500-999, then current reaches 1000 and stops; an empty list builds no batch, and
                // 1001 files add a third batch holding one path.
                final int loop = list.size() / 500;
                for (int i = 0; i <= loop; i++) {
                    StringBuilder sqlSb = new StringBuilder();
                    int current = i * count;
                    if (current == list.size()) {
                        break;
                    }
                    for (int j = current; j < current + count && j < list.size(); j++) {
                        File file = list.get(j);
                        // Each path is mapped through getDBFilePath and quoted with
                        // sqlEscapeString before joining with commas, because the IN list is built
                        // into the selection text rather than passed as arguments.
                        String path = DocumentProviderUtil.getDBFilePath(context, file.getAbsolutePath());
                        if (j == current) {
                            sqlSb.append(DatabaseUtils.sqlEscapeString(path));
                        } else {
                            sqlSb.append(",").append(DatabaseUtils.sqlEscapeString(path));
                        }
                    }
                    deleteSqlList.add(sqlSb);
                }
                for (int i = 0; i < deleteSqlList.size(); i++) {
                    // Errors for a batch are ignored, and the next batch still runs.
                    try {
                        context.getContentResolver().delete(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.All),
                                "_data IN (" + deleteSqlList.get(i).toString() + ")", null);
                        context.getContentResolver().delete(DocumentProviderUtil.MY_DOWNLOAD_URI,
                                " _data  IN (" + deleteSqlList.get(i).toString() + ")", null);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * On a new thread, removes rows for entries inside path through a LIKE on path + "/%"; the row
     * for path itself is not matched.
     */
    public static void deleteFolderOnDB(final Context context, final String path) {
        Thread delThread = new Thread() {
            public void run() {
                context.getApplicationContext().getContentResolver().delete(FileCategoryUtil
                        .getUriByType(FileCategoryUtil.FileCategory.All), "_data LIKE ?",
                        new String[]{path + "/%"});
            }
        };
        delThread.start();
    }

    /**
     * Keeps entries modified strictly within the last seven days by comparing mModifyTime in
     * milliseconds with now minus SEVEN_DAY. Order is preserved and the input list is not changed.
     */
    public static ArrayList<OPFile> filterRecentFiles(Context context, ArrayList<OPFile> fileList) {
        final long lastTime = System.currentTimeMillis() - SEVEN_DAY;
        ArrayList<OPFile> lastFileList = new ArrayList<OPFile>();
        for (OPFile file : fileList) {
            if (file.mModifyTime > lastTime) {
                lastFileList.add(file);
            }
        }
        return lastFileList;
    }

    /**
     * Returns orignal + target with the first case-insensitive match of highLight in target
     * colored with app_accent. An empty term, an empty target, a term longer than the target, or
     * no match gives unstyled text, and a null target gives an empty builder.
     */
    public static SpannableStringBuilder highLight(Context context, String target, String highLight, String orignal) {
        SpannableStringBuilder builder;
        if (TextUtils.isEmpty(highLight) || TextUtils.isEmpty(target) || target.length() < highLight.length()) {
            builder = new SpannableStringBuilder(target == null ? "" : ((orignal == null ? "" : orignal) + target));
        } else {
            int pos = target.toLowerCase().indexOf(highLight.toLowerCase());
            if (pos > -1) {
                if (orignal != null) {
                    // The match position is shifted by the prefix length. For example, target
                    // "Report.pdf", highLight "port" and prefix "Doc: " give pos 2 + 5 = 7 and end
                    // 11, coloring "port" in "Doc: Report.pdf".
                    pos += orignal.length();
                    target = orignal + target;
                }
                int end = pos + highLight.length();
                builder = new SpannableStringBuilder(target);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.app_accent));
                // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted right after the match extend the
                // color, but not text inserted before it.
                builder.setSpan(colorSpan, pos, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                builder = new SpannableStringBuilder(target == null ? "" : ((orignal == null ? "" : orignal) + target));
            }
        }
        return builder;
    }

    /**
     * Renames through the document provider that owns srcPath's document URI and reports success
     * when the provider returns a new URI. A RemoteException yields false, and the client is
     * released in every case.
     */
    public static boolean renameTo(Context context, String srcPath, String newName) {
        ContentProviderClient client = null;
        Uri src = DocumentProviderUtil.getDocumentUriBypath(context, srcPath);
        Uri dst = null;
        try {
            client = DocumentProviderUtil.acquireProviderOrThrow(context.getContentResolver(),
                    src.getAuthority());
            dst = FrameworksUtil.renameDocument(client, src, newName);
        }catch (RemoteException e) {
        } finally {
            if (client != null) {
                client.release();
            }
        }
        return dst != null ? true : false;
    }

    /**
     * Returns the path itself and everything below it in pre-order, so a directory is listed
     * before its contents. For example, folder d with file f and subfolder s holding g gives d, f,
     * s, g in listFiles order. A single existing file gives a one-element list, and a missing path
     * gives an empty one.
     */
    public static List<File> getAllFile(File file) {
        List<File> allfiles = new ArrayList<File>();
        if (file.isDirectory()) {
            List<File> files = recursiveFiles(file);
            allfiles.addAll(files);
        } else if (file.exists()) {
            allfiles.add(file);
        }
        return allfiles;
    }

    private static List<File> recursiveFiles(File file) {
        // listFiles returns null for an unreadable directory, which then contributes only itself.
        File[] fs = file.listFiles();
        List<File> temp = new ArrayList<File>();
        temp.add(file);
        if (fs != null) {
            for (File f : fs) {
                // Entries that are neither a file nor a directory, such as broken links, are left
                // out.
                if (f.isFile() && f.exists()) {
                    temp.add(f);
                } else if (f.isDirectory()) {
                    List<File> tempList = recursiveFiles(f);
                    temp.addAll(tempList);
                }
            }
        }
        return temp;
    }
}
