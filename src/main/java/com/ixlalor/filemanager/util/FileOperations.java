/*
 * Static helpers that turn directories and content providers into FileItem and FolderItem lists,
 * then sort, name, size, copy, delete and share them. Listing runs through listFilesSafely and
 * createItem, and sortFiles uses compareFiles to order the result. Plain file copies go copyFile,
 * copyRecursive, copyFileContent; provider-backed copies go copyItem, copyItemRecursive,
 * copyViaDocumentProvider. Deletion goes deleteFile, deleteDirectoryContents, deleteEntry, and the
 * caller-supplied deletedFiles list collects removed files until a batch is handed to a background
 * thread that clears their MediaStore rows. Long-running methods poll a CancellationSignal between
 * steps, and several of them dereference it without a null check.
 */
package com.ixlalor.filemanager.util;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.item.FolderItem;
import com.ixlalor.filemanager.monitor.FileTypeResolver;
import com.ixlalor.filemanager.operation.OperationException;
import com.ixlalor.filemanager.operation.ProgressListener;
import com.ixlalor.filemanager.provider.FileManagerProvider;
import com.ixlalor.filemanager.safebox.SafeItemEntry;
import com.ixlalor.filemanager.selection.BitmapCache;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static members and keeps no state between calls, apart from the constant arrays and
 * the recent-files window.
 */
public final class FileOperations {
  // Multi-part extensions that are reported as a whole
  private static final String[] COMPRESSED_SUFFIXES = new String[] { "tar.gz", "tar.bz2", "tar.lzma" };
  
  // Seven days
  private static long RECENT_WINDOW_MS = 604800000L;
  
  /**
   * Orders two entries of the same kind (both folders or both files) for a SortOrder, matching the
   * order by its int value. A null on either side yields 1, and an order matching none of the
   * checked values falls back to FileItem.compareTo.
   */
  private static int compareFiles(Context context, FileItem first, FileItem second, SortOrder order) {
    if (first == null || second == null)
      return 1; 
    // Name orders ignore case, so "apple" and "Apple" compare as equal and keep whatever relative
    // order the sort leaves them in.
    if (order.getValue() == SortOrder.NAME_ASC.getValue())
      return first.name.compareToIgnoreCase(second.name); 
    if (order.getValue() == SortOrder.NAME_DESC.getValue())
      return first.name.compareToIgnoreCase(second.name) * -1; 
    if (order.getValue() == SortOrder.DATE_ASC.getValue())
      return Long.compare(first.lastModified, second.lastModified); 
    if (order.getValue() == SortOrder.DATE_DESC.getValue())
      return Long.compare(first.lastModified, second.lastModified) * -1; 
    // Folders built by createItem carry size 0, so two folders are ordered by name instead. That
    // happens in ascending name order for both size directions.
    if (order.getValue() == SortOrder.SIZE_ASC.getValue()) {
      if (isFolder(first) && isFolder(second))
        return first.name.compareToIgnoreCase(second.name); 
      return Long.compare(first.size, second.size);
    } 
    if (order.getValue() == SortOrder.SIZE_DESC.getValue()) {
      if (isFolder(first) && isFolder(second))
        return first.name.compareToIgnoreCase(second.name); 
      return Long.compare(first.size, second.size) * -1;
    } 
    // Both entries with a MIME type are compared by that type. Both without one fall back to the
    // name. When only one has a type, the one without it sorts first, so files of unknown type
    // lead the list.
    if (order.getValue() == SortOrder.TYPE_ASC.getValue()) {
      boolean firstEmpty = TextUtils.isEmpty(first.mimeType);
      boolean secondEmpty = TextUtils.isEmpty(second.mimeType);
      if (!firstEmpty && !secondEmpty)
        return first.mimeType.compareToIgnoreCase(second.mimeType); 
      if (firstEmpty && secondEmpty)
        return first.name.compareToIgnoreCase(second.name); 
      return firstEmpty ? -1 : 1;
    } 
    // Only the both-typed case is reversed here. The both-empty and one-empty cases behave exactly
    // as in the ascending branch.
    if (order.getValue() == SortOrder.TYPE_DESC.getValue()) {
      boolean firstEmpty = TextUtils.isEmpty(first.mimeType);
      boolean secondEmpty = TextUtils.isEmpty(second.mimeType);
      if (!firstEmpty && !secondEmpty)
        return first.mimeType.compareToIgnoreCase(second.mimeType) * -1; 
      if (firstEmpty && secondEmpty)
        return first.name.compareToIgnoreCase(second.name); 
      return firstEmpty ? -1 : 1;
    } 
    return first.compareTo(second);
  }
  
  /**
   * Counts the path itself plus every entry below it. Example: a folder holding two files and one
   * subfolder with three files gives files.length + 1 = 4, the subfolder adds 4 - 1 = 3, total 7.
   * A missing path or a plain file counts 1.
   */
  public static int countEntries(String path) {
    File file = new File(path);
    int count = 1;
    if (file.exists() && file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        // The + 1 counts the directory itself. Each recursive call below also counts its own
        // directory, which the - 1 removes because the loop already counted that child once.
        count = files.length + 1;
        for (File child : files) {
          if (child.isDirectory())
            count = count + countEntries(child.getAbsolutePath()) - 1; 
        } 
      } else {
        // A directory that exists but cannot be listed counts 0, not even itself.
        count = 0;
      } 
    } 
    return count;
  }
  
  /**
   * Adds up the byte length of a file, or of every regular file below a directory, recursing into
   * subfolders. The signal must be non-null. A null path, a missing path or cancellation yields 0.
   */
  public static long computeSize(String path, CancellationSignal signal) {
    long total = 0L;
    if (path != null && !signal.isCanceled()) {
      File file = new File(path);
      if (file.exists() && !signal.isCanceled()) {
        if (file.isDirectory() && !signal.isCanceled()) {
          File[] files = listFilesSafely(file);
          if (files != null) {
            total = 0L;
            for (File child : files) {
              // Cancellation returns 0, not the partial sum, so callers cannot mistake an
              // interrupted walk for a real size.
              if (signal.isCanceled())
                return 0L; 
              long childSize;
              if (child.isDirectory()) {
                childSize = computeSize(child.getAbsolutePath(), signal);
              } else {
                // Entries that are neither directories nor regular files contribute nothing.
                if (!child.isFile())
                  continue; 
                childSize = child.length();
              } 
              total += childSize;
            } 
          } 
        } else if (file.isFile() && !signal.isCanceled()) {
          total = file.length();
        } 
      } 
    } 
    return total;
  }
  
  /**
   * Sums the stored size fields without touching the disk. Folder items made by createItem add 0.
   */
  public static long totalSize(ArrayList<FileItem> items) {
    long total = 0L;
    for (int i = 0; i < items.size(); i++)
      total += items.get(i).size; 
    return total;
  }
  
  public static Uri getUri(Context context, FileItem fileItem) {
    if (fileItem.mediaId != -1L)
      return Uri.fromFile(new File(fileItem.path)); 
    return StorageUtils.toFileUri(context, fileItem.path);
  }
  
  public static Uri getUri(FileItem fileItem) {
    if (fileItem == null)
      return null; 
    // Only a media item that is not a safe-box copy (empty sourcePath) gets a MediaStore Files Uri
    // with the id appended. Everything else is addressed as a document Uri built from the path.
    if (fileItem.mediaId != -1L && TextUtils.isEmpty(fileItem.sourcePath))
      return MediaStore.Files.getContentUri("external", fileItem.mediaId); 
    return StorageUtils.buildDocumentUri(GestureBarApplication.getAppContext(), fileItem.path);
  }
  
  /**
   * Chooses the MediaStore collection on the primary external volume from the file name, then
   * appends the id. Example: "clip.mp4" with id 42 becomes the video collection Uri ending in /42,
   * and a name matching no media kind uses the generic Files collection.
   */
  public static Uri getMediaUri(String fileName, long id) {
    Uri uri;
    if (FileThumbnails.isVideo(fileName)) {
      uri = MediaStore.Video.Media.getContentUri("external_primary");
    } else if (FileThumbnails.isAudio(fileName)) {
      uri = MediaStore.Audio.Media.getContentUri("external_primary");
    } else if (FileThumbnails.isImage(fileName)) {
      uri = MediaStore.Images.Media.getContentUri("external_primary");
    } else {
      uri = MediaStore.Files.getContentUri("external_primary");
    } 
    return ContentUris.withAppendedId(uri, id);
  }
  
  /**
   * Returns text with the first case-insensitive occurrence of keyword coloured in the accent
   * colour, optionally preceded by prefix. Example: text "Report.pdf", keyword "port", prefix "> "
   * finds start 2, shifts it to 4, and colours characters 4 to 8 of "> Report.pdf".
   */
  public static SpannableStringBuilder highlightMatch(Context context, String text, String keyword, String prefix) {
    if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(text) && text.length() >= keyword.length()) {
      int start = text.toLowerCase().indexOf(keyword.toLowerCase());
      if (start > -1) {
        if (prefix != null) {
          // The span offsets must move by the prefix length because the match was found in text
          // before the prefix was prepended.
          start += prefix.length();
          text = prefix + text;
        } 
        int end = keyword.length() + start;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.new_app_accent)), start, end, 34);
        return builder;
      } 
    } 
    // No match, an empty keyword or a keyword longer than text returns prefix plus text without
    // styling. A null text returns an empty builder, and the prefix is dropped as well.
    return new SpannableStringBuilder(text != null ? (prefix == null ? "" : prefix) + text : "");
  }
  
  /**
   * Fills folderCount and fileCount with the number of immediate children, skipping hidden ones
   * unless showHidden is set. The item is changed in place and returned. The signal must be
   * non-null.
   */
  public static FileItem fillFolderCounts(FileItem fileItem, boolean showHidden, CancellationSignal signal) {
    if (signal.isCanceled())
      return fileItem; 
    File file = new File(fileItem.path);
    if (file.exists() && !signal.isCanceled()) {
      File[] files = listFilesSafely(file);
      int folderCount = 0;
      int fileCount = 0;
      if (files != null && !signal.isCanceled()) {
        for (File child : files) {
          if (signal.isCanceled())
            break; 
          // Anything that is not a directory is counted as a file, including special files.
          if (showHidden || !child.isHidden()) {
            if (child.isDirectory()) {
              folderCount++;
            } else {
              fileCount++;
            } 
          } 
        } 
      } 
      // The counts are written even after a mid-loop cancellation, so a cancelled call can leave
      // partial counts. A missing path leaves the old counts untouched, while an unlistable
      // directory gets 0 and 0.
      fileItem.folderCount = folderCount;
      fileItem.fileCount = fileCount;
    } 
    return fileItem;
  }
  
  /**
   * Builds a FolderItem with size 0 for directories and a FileItem with the byte length otherwise.
   * A null signal is allowed. Cancellation or any exception while reading the attributes gives
   * null, which the listing methods skip.
   */
  public static FileItem createItem(File file, CancellationSignal signal) {
    if (signal != null && signal.isCanceled())
      return null; 
    try {
      long lastModified = file.lastModified();
      if (file.isDirectory())
        return new FolderItem(file.getAbsolutePath(), file.getName(), 0L, lastModified); 
      return new FileItem(file.getAbsolutePath(), file.getName(), file.length(), lastModified);
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Formats milliseconds as hours:minutes:seconds with truncating division. Example: 3723000 ms is
   * 3723 s, 62 min and 1 h, giving "01:02:03". Hours are not wrapped, so 100 hours prints as
   * "100".
   */
  public static String formatDuration(long millis) {
    long seconds = millis / 1000L;
    long minutes = seconds / 60L;
    long hours = minutes / 60L;
    return String.format("%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes % 60L), Long.valueOf(seconds % 60L));
  }
  
  public static String formatSize(Context context, long size) {
    return StorageUtil.formatFileSize(context, size);
  }
  
  /**
   * The suffix is inserted into the new-folder string resource, and trim drops surrounding spaces
   * left when the suffix is empty.
   */
  public static String buildNewFolderName(Context context, String suffix) {
    return String.format(context.getResources().getString(R.string.new_folder_name), suffix).trim();
  }
  
  /**
   * Returns a full path that does not exist yet, built from the format resource with arguments
   * (base, index, extension suffix). The index starts at 1 and grows until new File(result) is
   * absent. An existing directory keeps its whole path as the base and gets no extension.
   */
  public static String buildUniqueName(Context context, String path, int formatResId) {
    File file = new File(path);
    int index = 1;
    String result;
    do {
      String base = file.exists() && file.isDirectory() ? path : stripSuffix(path);
      // The extension uses getFileExtension, so "a.tar.gz" keeps "tar.gz" as one suffix and "a" as
      // the base.
      String extension = getFileExtension(path);
      String suffix;
      if (extension != null && (!file.exists() || !file.isDirectory())) {
        suffix = "." + extension;
      } else {
        suffix = "";
      } 
      result = context.getString(formatResId, base, Integer.valueOf(index), suffix);
      // decorationLength is the extension suffix plus whatever the format adds around the base for
      // this index. The truncation loop below removes that many characters plus one each pass,
      // then re-appends the decoration and the suffix.
      int decorationLength = suffix.length() + context.getString(formatResId, "", Integer.valueOf(index), "").length();
      try {
        // Shorten the base name until the whole name fits into 255 bytes
        while (result.getBytes("utf-8").length > 255) {
          result = result.substring(0, result.length() - decorationLength - 1);
          result = result + context.getString(formatResId, "", Integer.valueOf(index), "") + suffix;
        } 
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
      // The index is bumped after every attempt, so a second pass formats with 2, a third with 3,
      // and so on.
      index++;
    } while (new File(result).exists());
    return result;
  }
  
  /**
   * Returns the bare name when the file is free. Otherwise it tries "base-1.ext", "base-2.ext" and
   * so on in the same parent. Example: an existing "photo.jpg" yields "photo-1.jpg" when that name
   * is free. Returns null only if every index up to Integer.MAX_VALUE is taken.
   */
  public static String getAvailableFileName(File file) {
    if (!file.exists())
      return file.getName(); 
    String baseName = getNameWithoutExtension(file.getName());
    String extension = getFileExtension(file.getName());
    File parent = file.getParentFile();
    for (int i = 1; i < Integer.MAX_VALUE; i++) {
      File candidate = new File(parent, String.format("%s-%d%s", baseName, Integer.valueOf(i), extension != null ? "." + extension : ""));
      if (!candidate.exists())
        return candidate.getName(); 
    } 
    return null;
  }
  
  private static String getCommonMimeType(List<String> mimeTypes) {
    String[] parts = mimeTypes.get(0).split("/");
    if (parts.length != 2)
      return "*/*"; 
    for (int i = 1; i < mimeTypes.size(); i++) {
      String[] otherParts = mimeTypes.get(i).split("/");
      if (otherParts.length == 2) {
        if (!parts[1].equals(otherParts[1]))
          parts[1] = "*"; 
        // A differing top-level type makes the subtype meaningless too, and no later entry can
        // narrow the result again, so the loop stops.
        if (!parts[0].equals(otherParts[0])) {
          parts[0] = "*";
          parts[1] = "*";
          break;
        } 
      } 
    } 
    return parts[0] + "/" + parts[1];
  }
  
  /**
   * Queries a provider Uri with all columns and the given signal, and turns every row into a
   * FileItem through FileItem.fromCursor. The signal must be non-null. A RemoteException is logged
   * and the rows read so far are returned.
   */
  public static ArrayList<FileItem> listFilesFromProvider(Context context, @NonNull Uri uri, boolean skipHidden, CancellationSignal signal) {
    ArrayList<FileItem> items = new ArrayList<>();
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = null;
    ContentProviderClient client = null;
    try {
      client = StorageUtils.acquireProviderClient(contentResolver, uri.getAuthority());
      cursor = client.query(uri, null, null, null, null, signal);
      if (cursor != null) {
        while (cursor.moveToNext() && !signal.isCanceled()) {
          FileItem fileItem = FileItem.fromCursor(context, cursor, uri.getAuthority());
          // Rows without a name are always dropped. Names starting with a dot are dropped only
          // when skipHidden is true.
          if (fileItem.name != null && (!fileItem.name.startsWith(".") || !skipHidden))
            items.add(fileItem); 
        } 
      } 
    } catch (RemoteException exception) {
      exception.printStackTrace();
    } finally {
      // The cursor and the provider client are released on every path, including the
      // RemoteException path.
      if (cursor != null)
        cursor.close(); 
      if (client != null)
        client.release(); 
    } 
    return items;
  }
  
  /**
   * Lists params.path like the path-based overload and then, when params carries a documentId,
   * gives each child a "volume:relative" document id derived from its own path. This lets
   * copyItemRecursive build destination parameters for the children.
   */
  public static ArrayList<FileItem> listFiles(Context context, CropParams params, boolean showHidden, CancellationSignal signal) {
    ArrayList<FileItem> items = new ArrayList<>();
    if (signal.isCanceled())
      return items; 
    File[] files = listFilesSafely(new File(params.path));
    if (files != null)
      for (int i = 0; !signal.isCanceled() && i < files.length; i++) {
        if (showHidden || !files[i].isHidden()) {
          FileItem fileItem = createItem(files[i], signal);
          if (fileItem != null) {
            // Audio and video items get their duration read during listing, which costs one extra
            // metadata read per media file.
            if (FileThumbnails.isAudio(fileItem.name) || FileThumbnails.isVideo(fileItem.name))
              fileItem.duration = StorageUtil.getVideoDuration(context, new File(fileItem.path)); 
            // The application's own data directory is never shown as an entry.
            if (!StorageUtil.appDataDir.equals(fileItem.path))
              items.add(fileItem); 
          } 
        } 
      }  
    if (!TextUtils.isEmpty(params.documentId))
      for (FileItem fileItem : items) {
        if (!TextUtils.isEmpty(fileItem.path)) {
          String[] volumeParts = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), fileItem.path);
          fileItem.documentId = volumeParts[0] + ":" + volumeParts[1];
        } 
      }  
    return items;
  }
  
  /**
   * Path-based listing without cancellation. It filters hidden entries, reads durations and
   * excludes the app data directory exactly like the cancellable overload.
   */
  public static ArrayList<FileItem> listFiles(Context context, String path, boolean showHidden) {
    ArrayList<FileItem> items = new ArrayList<>();
    File[] files = listFilesSafely(new File(path));
    if (files != null)
      for (File file : files) {
        if (showHidden || !file.isHidden()) {
          FileItem fileItem = createItem(file);
          if (fileItem != null) {
            if (FileThumbnails.isAudio(fileItem.name) || FileThumbnails.isVideo(fileItem.name))
              fileItem.duration = StorageUtil.getVideoDuration(context, new File(fileItem.path)); 
            if (!StorageUtil.appDataDir.equals(fileItem.path))
              items.add(fileItem); 
          } 
        } 
      }  
    return items;
  }
  
  /**
   * Cancellable listing. Cancellation before or during the loop returns the items collected so
   * far, and the signal must be non-null.
   */
  public static ArrayList<FileItem> listFiles(Context context, String path, boolean showHidden, CancellationSignal signal) {
    ArrayList<FileItem> items = new ArrayList<>();
    if (signal.isCanceled())
      return items; 
    File[] files = listFilesSafely(new File(path));
    if (files != null)
      for (int i = 0; !signal.isCanceled() && i < files.length; i++) {
        if (showHidden || !files[i].isHidden()) {
          FileItem fileItem = createItem(files[i], signal);
          if (fileItem != null) {
            if (FileThumbnails.isAudio(fileItem.name) || FileThumbnails.isVideo(fileItem.name))
              fileItem.duration = StorageUtil.getVideoDuration(context, new File(fileItem.path)); 
            if (!StorageUtil.appDataDir.equals(fileItem.path))
              items.add(fileItem); 
          } 
        } 
      }  
    return items;
  }
  
  /**
   * Sorts the list in place and returns the same list. A cancelled signal returns it unsorted, and
   * a null signal is allowed.
   */
  public static ArrayList<FileItem> sortFiles(Context context, ArrayList<FileItem> items, SortOrder order, CancellationSignal signal) {
    if (signal != null && signal.isCanceled())
      return items; 
    if (items == null)
      return null; 
    // Folders always come before files
    Collections.sort(items, (first, second) -> {
          boolean firstIsFolder = isFolder(first);
          boolean secondIsFolder = isFolder(second);
          // Items of the same kind defer to compareFiles. A folder against a file always puts the
          // folder first, whatever the SortOrder.
          if (!firstIsFolder && !secondIsFolder)
            return compareFiles(context, first, second, order); 
          if (firstIsFolder && secondIsFolder)
            return compareFiles(context, first, second, order); 
          return firstIsFolder ? -1 : 1;
        });
    return items;
  }
  
  /**
   * Only ASCII digits and letters qualify, so accented or CJK characters return false.
   */
  public static boolean isAlphanumeric(char c) {
    return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
  }
  
  /**
   * Null, empty or missing paths and regular files all return false.
   */
  public static boolean isDirectoryPath(String path) {
    if (TextUtils.isEmpty(path))
      return false; 
    File file = new File(path);
    return file.exists() && file.isDirectory();
  }
  
  public static boolean containsFolder(ArrayList<FileItem> items) {
    for (FileItem fileItem : items) {
      if (fileItem.isDirectory())
        return true; 
    } 
    return false;
  }
  
  /**
   * Returns the text after the last dot. The known compound suffixes are matched as a whole first,
   * so "data.tar.bz2" gives "tar.bz2" and "a.b.c" gives "c". A leading dot as the only dot
   * (".nomedia") or no dot gives null, and a trailing dot gives "".
   */
  public static String getFileExtension(String name) {
    if (name == null)
      return null; 
    int index = name.lastIndexOf('.');
    if (index != -1 && index != 0) {
      for (String suffix : COMPRESSED_SUFFIXES) {
        if (name.endsWith("." + suffix))
          return suffix; 
      } 
      return name.substring(index + 1);
    } 
    return null;
  }
  
  /**
   * Unlike removeExtension, this returns null rather than the name when there is no usable
   * extension, and it never treats compound suffixes specially.
   */
  public static String getBaseName(String name) {
    if (name == null)
      return null; 
    int index = name.lastIndexOf('.');
    if (index != -1 && index != 0)
      return name.substring(0, index); 
    return null;
  }
  
  /**
   * The match is exact and case-sensitive against the current directory listing. A null or missing
   * directory, or one that cannot be listed, reports the name as available.
   */
  public static boolean isNameAvailable(String directoryPath, String name) {
    if (directoryPath != null) {
      File directory = new File(directoryPath);
      if (directory.exists() && directory.isDirectory()) {
        File[] files = listFilesSafely(directory);
        if (files != null)
          for (File file : files) {
            if (name != null && name.equals(file.getName()))
              return false; 
          }  
      } 
    } 
    return true;
  }
  
  /**
   * Clears MediaStore and download rows for each path on a new thread, so the call returns at
   * once. Each path removes its own row and every row under path + "/".
   */
  public static void deletePathsInBackground(Context context, ArrayList<String> paths) {
    (new Thread(new Runnable() {
          @Override
          public void run() {
            for (String path : paths) {
              try {
                context.getContentResolver().delete(
                    MediaCategories.getCategoryUri(MediaCategories.Category.All), "_data=?", 
                    new String[] { path });
                // The "/%" pattern keeps sibling paths that merely share a prefix, such as "/a/bc"
                // for path "/a/b", from being matched.
                context.getContentResolver().delete(
                    MediaCategories.getCategoryUri(MediaCategories.Category.All), "_data like ?", 
                    new String[] { path + "/%" });
                context.getContentResolver().delete(
                    StorageUtils.MY_DOWNLOADS_URI, " _data =?", 
                    new String[] { path });
                context.getContentResolver().delete(
                    StorageUtils.MY_DOWNLOADS_URI, " _data  like ?", 
                    new String[] { path + "/%" });
              } catch (Exception exception) {
                exception.printStackTrace();
              } 
            } 
          }
        })).start();
  }
  
  /**
   * Deletes a file or a whole tree and reports per-entry progress through the listener. A path
   * that is already gone only has its MediaStore row removed, and that removal's success is
   * returned.
   */
  public static boolean deleteFile(Context context, String path, ProgressListener listener, ArrayList<File> deletedFiles, CancellationSignal signal) {
    Logger.logInfoIfEnabled("FileUtils", "delete filePath start ");
    ContentResolver contentResolver = context.getContentResolver();
    File file = new File(path);
    if (!file.exists())
      return deleteFromMediaStore(contentResolver, file); 
    if (file.isDirectory()) {
      File[] files = listFilesSafely(file);
      // The media row is cleared here only for empty or unlistable directories. Non-empty trees
      // are cleared through the deletedFiles batches that deleteEntry collects.
      if (files == null || files.length == 0)
        deleteFromMediaStore(contentResolver, file); 
      return deleteDirectoryContents(context, contentResolver, file, listener, deletedFiles, signal);
    } 
    return deleteEntry(context, contentResolver, file, listener, deletedFiles, signal);
  }
  
  public static boolean copyFile(File source, File destination, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    return copyRecursive(source, destination, listener, signal);
  }
  
  public static boolean copyItem(FileItem fileItem, String name, CropParams target, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    return copyItemRecursive(fileItem, name, target, listener, signal);
  }
  
  /**
   * Streams source into destination with 10485760-byte buffers, flushing after every chunk and
   * optionally syncing the descriptor to disk. Progress is reported as the byte count of each
   * chunk. The signal must be non-null.
   */
  private static boolean copyFileContent(File source, File destination, boolean sync, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    BufferedInputStream input = null;
    BufferedOutputStream output = null;
    try {
      Logger.logInfo("FileUtils copyFile start ");
      FileOutputStream fileOutput = new FileOutputStream(destination);
      output = new BufferedOutputStream(fileOutput, 10485760);
      input = new BufferedInputStream(new FileInputStream(source), 10485760);
      byte[] buffer = new byte[10485760];
      Logger.logInfo("FileUtils copyFile create stream success ");
      // The signal is checked before every read, so cancellation takes effect within one chunk.
      while (!signal.isCanceled()) {
        int read = input.read(buffer, 0, 10485760);
        if (read == -1)
          break; 
        output.write(buffer, 0, read);
        output.flush();
        if (sync)
          syncStream(fileOutput); 
        if (listener != null)
          listener.onProgress(read); 
      } 
      Logger.logInfo("FileUtils copyFile end ");
      boolean success = false;
      // A cancelled copy removes the partial destination and returns false rather than throwing.
      if (signal.isCanceled()) {
        if (destination != null && destination.exists()) {
          Logger.logInfo("FileUtils copyFile delete dst file for cancellationSignal.isCanceled ");
          destination.delete();
        } 
      } else {
        success = true;
      } 
      return success;
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      if (destination != null && destination.exists()) {
        Logger.logInfo("FileUtils copyFile delete dst file for error ");
        destination.delete();
      } 
      // Running out of space is reported as an OperationException carrying the space message.
      // Every other failure, including an unreadable source, becomes a FileNotFoundException after
      // the partial destination has been deleted.
      if (throwable.getCause() instanceof ErrnoException && ((ErrnoException)throwable.getCause()).errno == OsConstants.ENOSPC)
        throw new OperationException(R.string.space_weak_message); 
      throw new FileNotFoundException();
    } finally {
      // Close failures are ignored so they cannot replace the result or the exception already
      // chosen.
      if (input != null)
        try {
          input.close();
        } catch (Exception exception) {} 
      if (output != null)
        try {
          output.close();
        } catch (Throwable throwable) {} 
    } 
  }
  
  /**
   * Creates one directory level only. It returns false when the parent is not a directory, either
   * argument is null, or the name already exists.
   */
  public static boolean createDirectory(String parentPath, String name) {
    if (parentPath != null && name != null && new File(parentPath).isDirectory()) {
      File file = new File(parentPath + "/" + name);
      if (!file.exists())
        return file.mkdir(); 
    } 
    return false;
  }
  
  /**
   * Same rules as createDirectory but for an empty file. An IOException from createNewFile is
   * logged and reported as false.
   */
  public static boolean createFile(String parentPath, String name) {
    if (parentPath != null && name != null && new File(parentPath).isDirectory()) {
      File file = new File(parentPath + "/" + name);
      if (!file.exists())
        try {
          return file.createNewFile();
        } catch (IOException ioException) {
          ioException.printStackTrace();
          return false;
        }  
    } 
    return false;
  }
  
  /**
   * Directories go through deleteDirectory. A missing plain file reports false.
   */
  public static boolean deleteFileOrDirectory(File file) {
    if (file.isDirectory())
      return deleteDirectory(file); 
    return deleteFileIfExists(file);
  }
  
  public static String getDisplayName(Context context, String path) {
    File file = new File(path);
    // Hidden or missing paths give null. A path whose name is empty, such as "/", returns the path
    // itself.
    if (file.exists() && !file.isHidden())
      return file.getName().length() != 0 ? file.getName() : file.getPath(); 
    return null;
  }
  
  public static int getFileTypeCode(Context context, String path) {
    return FileTypeResolver.getFileType(context, path);
  }
  
  /**
   * Copies a provider-backed item. A folder is recreated as target.path/name and its children
   * (hidden ones included) are copied into it one by one, stopping at the first failure. A file
   * goes straight to copyViaDocumentProvider.
   */
  private static boolean copyItemRecursive(FileItem fileItem, String name, CropParams target, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    if (fileItem instanceof FolderItem) {
      File file = new File(target.path);
      String message;
      // The target parent must be a directory or creatable with a single mkdir. Otherwise the
      // folder is not copied and false is returned.
      if (file.exists() && !file.isDirectory()) {
        message = "FileUtils copyRecursive src is folder and dst if not folder ";
      } else {
        if (file.exists() || file.mkdir()) {
          CropParams source = new CropParams(fileItem.authority, fileItem.documentId, fileItem.path, fileItem.name);
          String[] volumeParts = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), target.path + File.separator + name);
          // Document ids take the "volume:relative" form returned by StorageUtil.splitVolumePath,
          // matching what listFiles assigns to the children.
          String documentId = volumeParts[0] + ":" + volumeParts[1];
          CropParams destination = new CropParams(target.authority, documentId, target.path + File.separator + name, name);
          File directory = new File(destination.path);
          Logger.logInfo("FileUtils copyRecursive directory start ");
          if (!directory.exists())
            Logger.logInfo("FileUtils copyRecursive directory mkdir result = " + directory.mkdir()); 
          // Listing through CropParams gives each child a document id, so the recursive call can
          // pass the new folder's parameters down as the target.
          ArrayList<FileItem> children = listFiles(GestureBarApplication.getAppContext(), source, true, signal);
          Logger.logInfo("FileUtils copyRecursive directory src files = " + children.size());
          if (children != null && children.size() > 0)
            for (int i = 0; i < children.size(); i++) {
              if (!copyItemRecursive(children.get(i), children.get(i).name, destination, listener, signal))
                return false; 
            }  
          return true;
        } 
        message = "FileUtils copyRecursive dstdir mkdir fail ";
      } 
      Logger.logInfo(message);
      return false;
    } 
    return copyViaDocumentProvider(fileItem, name, target, listener, signal);
  }
  
  /**
   * Mirrors a directory tree onto destination, creating folders as needed and stopping at the
   * first child that fails. Regular files are handed to copyFileContent, whose exceptions
   * propagate unchanged.
   */
  private static boolean copyRecursive(File source, File destination, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    if (source.isDirectory()) {
      String message;
      if (destination.exists() && !destination.isDirectory()) {
        message = "FileUtils copyRecursive src directory and dst is not directory";
      } else {
        if (destination.exists() || destination.mkdir()) {
          File[] files = listFilesSafely(source);
          if (files != null)
            for (File file : files) {
              if (!copyRecursive(file, new File(destination, file.getName()), listener, signal))
                return false; 
            }  
          return true;
        } 
        message = "FileUtils copyRecursive dst mkdir is fail";
      } 
      Logger.logInfo(message);
      return false;
    } 
    // Sync to disk when writing outside the emulated primary storage
    if (!copyFileContent(source, destination, !destination.getAbsolutePath().startsWith("/storage/emulated/"), listener, signal))
      return false; 
    return true;
  }
  
  /**
   * Builds a sort key from the converter's tokens, prefixing some token kinds with marker
   * characters. All three markers sit above every ASCII letter and digit, so in plain string
   * comparison type 2 tokens come before non-alphanumeric tokens, which come before type 3 tokens,
   * all after ordinary ASCII keys.
   */
  public static String buildSortKey(String text) {
    StringBuffer buffer = new StringBuffer();
    for (PinyinConverter.PinyinToken token : PinyinConverter.getInstance().tokenize(text)) {
      int type = token.type;
      // Marker characters group the tokens by kind in the resulting key
      if (type == 2) {
        token.pinyin = new StringBuilder().append('\u00C8').append(token.pinyin).toString();
      } else if (type == 3) {
        token.pinyin = new StringBuilder().append('\u00CA').append(token.pinyin).toString();
      } else if (!isAlphanumeric(token.source.charAt(0))) {
        token.pinyin = new StringBuilder().append('\u00C9').append(token.pinyin).toString();
      } 
      buffer.append(token.pinyin);
    } 
    return buffer.toString();
  }
  
  /**
   * Copies one file between provider Uris derived from the source path and from target.path/name,
   * using 10485760-byte buffers and the signal for both the opens and the loop. The signal must be
   * non-null, and progress is reported in bytes per chunk.
   */
  private static boolean copyViaDocumentProvider(FileItem fileItem, String name, CropParams target, ProgressListener listener, CancellationSignal signal) throws OperationException, FileNotFoundException {
    Logger.logInfo("FileUtils copyFile222 start");
    ContentResolver contentResolver = GestureBarApplication.getAppContext().getContentResolver();
    boolean success = true;
    BufferedOutputStream bufferedOutput = null;
    Uri destinationUri = null;
    Uri sourceUri = null;
    ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream = null;
    ParcelFileDescriptor destinationDescriptor = null;
    ParcelFileDescriptor.AutoCloseOutputStream autoCloseOutputStream = null;
    BufferedInputStream bufferedInput = null;
    try {
      sourceUri = FileManagerProvider.getUriForPath(fileItem.path);
      ParcelFileDescriptor sourceDescriptor = contentResolver.openFile(sourceUri, "r", signal);
      autoCloseInputStream = new ParcelFileDescriptor.AutoCloseInputStream(sourceDescriptor);
      DocumentsContract.buildDocumentUri(target.authority, target.documentId);
      String[] volumeParts = StorageUtil.splitVolumePath(GestureBarApplication.getAppContext(), target.path + File.separator + name);
      String documentId = volumeParts[0] + ":" + volumeParts[1];
      destinationUri = FileManagerProvider.getUriForPath(target.path + File.separator + name);
      Logger.logInfo("FileUtils copyFile222 get documentID and destfile ");
      destinationDescriptor = contentResolver.openFile(destinationUri, "w", signal);
      autoCloseOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(destinationDescriptor);
      bufferedInput = new BufferedInputStream(autoCloseInputStream, 10485760);
      bufferedOutput = new BufferedOutputStream(autoCloseOutputStream, 10485760);
      byte[] buffer = new byte[10485760];
      while (!signal.isCanceled()) {
        int read = bufferedInput.read(buffer, 0, 10485760);
        if (read == -1)
          break; 
        Logger.logInfo("FileUtils copyFile222 read and write data");
        bufferedOutput.write(buffer, 0, read);
        bufferedOutput.flush();
        if (listener != null)
          listener.onProgress(read); 
      } 
      // Cancellation is not an exception here. It only clears success, which makes the finally
      // block discard the destination, and the method returns false.
      if (signal.isCanceled())
        success = false; 
      Logger.logInfo("FileUtils copyFile222 end success = " + success);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
      Logger.logInfo("FileUtils copyFile222 e = " + throwable);
      success = false;
      // Exceptions are mapped exactly as in copyFileContent: out of space becomes an
      // OperationException, and everything else a FileNotFoundException, with the cleanup below
      // still running.
      if (throwable.getCause() instanceof ErrnoException && ((ErrnoException)throwable.getCause()).errno == OsConstants.ENOSPC)
        throw new OperationException(R.string.space_weak_message); 
      throw new FileNotFoundException();
    } finally {
      // On failure the destination descriptor is closed with an error so the provider sees an
      // aborted write, then the partially written document is deleted. Errors during this cleanup
      // are only logged.
      if (!success) {
        if (destinationDescriptor != null)
          try {
            destinationDescriptor.closeWithError("Error copying bytes.");
          } catch (IOException ioException) {
            Logger.logInfo("FileUtils Error closing destination closeError = " + ioException);
          }  
        if (destinationUri != null)
          try {
            DocumentsContract.deleteDocument(contentResolver, destinationUri);
          } catch (Exception exception) {
            Logger.logInfo("FileUtils Failed to cleanup after copy error: " + sourceUri + " e = " + exception);
          }  
      } 
      if (autoCloseInputStream != null)
        FileUtils.closeQuietly(autoCloseInputStream); 
      if (autoCloseOutputStream != null)
        FileUtils.closeQuietly(autoCloseOutputStream); 
      if (bufferedOutput != null)
        try {
          bufferedOutput.close();
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }  
      if (bufferedInput != null)
        try {
          bufferedInput.close();
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }  
    } 
    return success;
  }
  
  /**
   * A file that is already missing reports false, so callers treat it as a failed deletion.
   */
  private static boolean deleteFileIfExists(File file) {
    return file.exists() ? file.delete() : false;
  }
  
  /**
   * Deletes depth-first and keeps going after failures, but removes the directory itself only when
   * every child went away.
   */
  private static boolean deleteDirectory(File directory) {
    File[] files = listFilesSafely(directory);
    boolean allDeleted = true;
    if (files != null)
      for (File file : files) {
        if (file.isDirectory() ? !deleteDirectory(file) : !deleteFileIfExists(file))
          allDeleted = false; 
      }  
    return allDeleted && deleteFileIfExists(directory);
  }
  
  /**
   * Picks a new-folder name not used by any child of parentPath. A null or missing parent gets the
   * unsuffixed name.
   */
  public static String getNewFolderName(Context context, String parentPath) {
    String name = buildNewFolderName(context, "");
    if (parentPath == null)
      return name; 
    File file = new File(parentPath);
    if (!file.exists())
      return name; 
    File[] files = listFilesSafely(file);
    ArrayList<File> fileList = new ArrayList<>();
    if (files != null)
      Collections.addAll(fileList, files); 
    // Shorter names first, then alphabetical
    Collections.sort(fileList, (first, second) -> {
          int firstLength = first.getName().length();
          int secondLength = second.getName().length();
          if (firstLength == secondLength)
            return first.getName().compareTo(second.getName()); 
          return firstLength > secondLength ? 1 : -1;
        });
    int index = 0;
    // A single pass is enough only because each match moves the candidate to a name that sorts
    // later in the list.
    for (File child : fileList) {
      if (name.equals(child.getName())) {
        index++;
        name = buildNewFolderName(context, "" + index);
      } 
    } 
    return name;
  }
  
  /**
   * Cuts at the last dot, so compound suffixes are split: "a.tar.gz" gives "a.tar".
   */
  public static String getNameWithoutExtension(String name) {
    return removeExtension(name);
  }
  
  /**
   * Removes the dot and the extension found by getFileExtension. Example: "/x/a.tar.gz" becomes
   * "/x/a", and a path without an extension is returned unchanged.
   */
  private static String stripSuffix(String path) {
    String extension = getFileExtension(path);
    if (extension == null)
      return path; 
    return path.substring(0, path.length() - extension.length() - 1);
  }
  
  /**
   * Returns null for a null directory, for a path that is not a listable directory, and when
   * listFiles throws. Callers treat null as "nothing to list".
   */
  public static File[] listFilesSafely(File directory) {
    File[] files = null;
    if (directory != null)
      try {
        files = directory.listFiles();
      } catch (Exception exception) {
        exception.printStackTrace();
      }  
    return files;
  }
  
  /**
   * Everything before the last dot. A name starting with its only dot, like ".bashrc", becomes "",
   * and a name without a dot is returned whole.
   */
  public static String removeExtension(String name) {
    if (name == null)
      return null; 
    int index = findExtensionIndex(name);
    if (index == -1)
      return name; 
    return name.substring(0, index);
  }
  
  /**
   * Returns -1 for null or dot-less names and 0 for names whose only dot is the first character.
   */
  public static int findExtensionIndex(String name) {
    if (name == null)
      return -1; 
    return name.lastIndexOf('.');
  }
  
  /**
   * Returns the file itself for a regular existing file, or the directory followed by everything
   * below it. A missing path gives an empty list.
   */
  public static List<File> listAllFiles(File file) {
    List<File> files = new ArrayList<>();
    if (file.isDirectory()) {
      files.addAll(listFilesRecursive(file));
    } else if (file.exists()) {
      files.add(file);
    } 
    return files;
  }
  
  /**
   * Pre-order walk: each directory is added before its contents, so a caller deleting from the end
   * of the list meets children before their parents.
   */
  private static List<File> listFilesRecursive(File directory) {
    File[] children = directory.listFiles();
    List<File> files = new ArrayList<>();
    files.add(directory);
    if (children != null) {
      for (File child : children) {
        if (child.isFile() && child.exists()) {
          files.add(child);
        } else if (child.isDirectory()) {
          files.addAll(listFilesRecursive(child));
        } 
      } 
    } 
    return files;
  }
  
  public static FileItem createItem(File file) {
    return createItem(file, null);
  }
  
  /**
   * Only existing regular files produce an item. Directories, missing or null paths and attribute
   * read errors give null.
   */
  public static FileItem createItemFromPath(String path) {
    if (path != null) {
      File file = new File(path);
      if (file.exists())
        try {
          long lastModified = file.lastModified();
          if (file.isFile())
            return new FileItem(path, file.getName(), file.length(), lastModified); 
        } catch (Exception exception) {
          exception.printStackTrace();
        }  
    } 
    return null;
  }
  
  /**
   * Reads the display name column of one document through an unstable provider client. The first
   * row wins, no rows give null, and any exception is logged and turned into null.
   */
  public static String getNameFromDocumentId(String authority, String documentId) {
    ContentResolver contentResolver = GestureBarApplication.getAppContext().getContentResolver();
    String name = null;
    Cursor cursor = null;
    ContentProviderClient client = null;
    try {
      Uri uri = DocumentsContract.buildDocumentUri(authority, documentId);
      client = contentResolver.acquireUnstableContentProviderClient(uri.getAuthority());
      if (client != null) {
        cursor = client.query(uri, new String[] { "_display_name" }, null, null, null);
        Logger.logInfo("FileUtils getNameFromDucumentId cursor= " + (cursor != null ? cursor.getCount() : -1));
        if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToFirst();
          name = cursor.getString(0);
          Logger.logInfo("FileUtils getNameFromDucumentId name is empty = " + TextUtils.isEmpty(name));
        } 
      } 
    } catch (Exception exception) {
      Logger.logInfo("FileUtils getNameFromDucumentId e = " + exception);
      return null;
    } finally {
      // Both resources are closed quietly even when the query failed or the client could not be
      // acquired.
      FileUtils.closeQuietly(cursor);
      FileUtils.closeQuietly(client);
    } 
    return name;
  }
  
  public static ArrayList<FileItem> filterRecentFiles(Context context, ArrayList<FileItem> items) {
    // Keeps items modified strictly after now minus the window, so an item exactly at the edge is
    // excluded.
    long threshold = System.currentTimeMillis() - RECENT_WINDOW_MS;
    ArrayList<FileItem> recentItems = new ArrayList<>();
    for (FileItem fileItem : items) {
      if (fileItem.lastModified > threshold)
        recentItems.add(fileItem); 
    } 
    return recentItems;
  }
  
  /**
   * Sorts safe-box entries in place like sortFiles. Entries with itemType 2 take the place folders
   * have there, and the remaining ordering comes from compareFiles on each entry's fileItem.
   */
  public static ArrayList<SafeItemEntry> sortSafeBoxFiles(Context context, ArrayList<SafeItemEntry> entries, SortOrder order, CancellationSignal signal) {
    if (signal != null && signal.isCanceled())
      return entries; 
    if (entries == null)
      return null; 
    // Entries of type 2 come before the others
    Collections.sort(entries, (first, second) -> {
          boolean firstIsGroup = first.itemType == 2;
          boolean secondIsGroup = second.itemType == 2;
          if ((!firstIsGroup && !secondIsGroup) || (firstIsGroup && secondIsGroup))
            return compareFiles(context, first.fileItem, second.fileItem, order); 
          return firstIsGroup ? -1 : 1;
        });
    return entries;
  }
  
  /**
   * The false ownerOnly argument grants execute, read and write to all users, not just the owner,
   * and missing files are left alone.
   */
  public static void setFullPermissions(File file) {
    if (file.exists()) {
      file.setExecutable(true, false);
      file.setReadable(true, false);
      file.setWritable(true, false);
    } 
  }
  
  /**
   * Removes MediaStore and download rows for the given files on a new thread, and also evicts each
   * file's cached bitmap. The list is read from that thread, so callers pass a copy they no longer
   * change, as deleteEntry does.
   */
  public static void removeFromMediaStoreInBackground(Context context, ArrayList<File> files) {
    (new Thread(new Runnable() {
          @Override
          public void run() {
            // Build escaped path lists in batches of 500
            ArrayList<StringBuilder> batches = new ArrayList<>();
            // Batches hold up to 500 paths. Example: 1200 files give batchCount 2 and batches
            // 0-499, 500-999 and 1000-1199. With exactly 1000 files the third start equals the
            // size, so the loop stops with two batches.
            int batchCount = files.size() / 500;
            for (int batch = 0; batch <= batchCount; batch++) {
              StringBuilder builder = new StringBuilder();
              int start = batch * 500;
              if (start == files.size())
                break; 
              for (int i = start; i < start + 500 && i < files.size(); i++) {
                File file = files.get(i);
                Uri uri = StorageUtils.buildDocumentUri(context, file.getAbsolutePath());
                BitmapCache.getInstance().remove(uri);
                String path = StorageUtils.toStoragePath(context, file.getAbsolutePath());
                if (i != start)
                  builder.append(","); 
                // Each path is escaped as a SQL literal before being joined into the IN list,
                // because the selection carries no arguments.
                builder.append(DatabaseUtils.sqlEscapeString(path));
              } 
              batches.add(builder);
            } 
            for (int i = 0; i < batches.size(); i++) {
              try {
                context.getContentResolver().delete(
                    MediaCategories.getCategoryUri(MediaCategories.Category.All), 
                    "_data IN (" + batches.get(i).toString() + ")", 
                    null);
                context.getContentResolver().delete(
                    StorageUtils.MY_DOWNLOADS_URI, 
                    " _data  IN (" + batches.get(i).toString() + ")", 
                    null);
              } catch (Exception exception) {} 
            } 
          }
        })).start();
  }
  
  /**
   * True means only that the delete call did not throw. Zero matching rows still returns true.
   */
  public static boolean deleteFromMediaStore(ContentResolver contentResolver, File file) {
    boolean deleted = false;
    try {
      contentResolver.delete(
          MediaCategories.getCategoryUri(MediaCategories.Category.All), "_data = ?", 
          new String[] { file.getAbsolutePath() });
      deleted = true;
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return deleted;
  }
  
  /**
   * Post-order deletion: children first, then the directory through deleteEntry. The first failure
   * or cancellation stops the walk and returns false, leaving the rest in place.
   */
  private static boolean deleteDirectoryContents(Context context, ContentResolver contentResolver, File directory, ProgressListener listener, ArrayList<File> deletedFiles, CancellationSignal signal) {
    File[] files = listFilesSafely(directory);
    if (files != null)
      for (File file : files) {
        if (file.isDirectory()) {
          if (!deleteDirectoryContents(context, contentResolver, file, listener, deletedFiles, signal))
            return false; 
        } else if (!deleteEntry(context, contentResolver, file, listener, deletedFiles, signal)) {
          return false;
        } 
      }  
    return deleteEntry(context, contentResolver, directory, listener, deletedFiles, signal);
  }
  
  /**
   * Deletes one entry, records it for media cleanup and ticks the listener once. Cancellation
   * returns false before any progress is reported. A missing file counts as deleted and still
   * ticks progress.
   */
  private static boolean deleteEntry(Context context, ContentResolver contentResolver, File file, ProgressListener listener, ArrayList<File> deletedFiles, CancellationSignal signal) {
    if (signal != null && signal.isCanceled())
      return false; 
    boolean deleted;
    if (file.exists()) {
      deleted = deleteFileIfExists(file);
      if (deleted && deletedFiles != null) {
        // Inserting at index 0 keeps the most recently deleted file first.
        deletedFiles.add(0, file);
        // Flush the media store removal once 100 files have been collected
        if (deletedFiles.size() / 100 > 0) {
          removeFromMediaStoreInBackground(context, new ArrayList<File>(deletedFiles));
          deletedFiles.clear();
        } 
      } 
    } else {
      deleted = true;
    } 
    if (listener != null)
      listener.onProgress(1.0F); 
    return deleted;
  }
  
  public static boolean isFolder(FileItem fileItem) {
    return fileItem instanceof FolderItem;
  }
  
  /**
   * Builds share Uris and MIME types for the items and starts a share chooser. An empty item list
   * does nothing. For a single item of unknown type, it builds one intent per resolving package
   * instead of a single generic one.
   */
  public static void shareFiles(Context context, ArrayList<FileItem> items) {
    ArrayList<Uri> uris = new ArrayList<>();
    ArrayList<String> mimeTypes = new ArrayList<>();
    Logger.logInfo("FileUtils doShare opfiles size = " + items.size());
    for (FileItem fileItem : items) {
      String mimeType;
      // A non-empty shareTitle is used as the MIME type in place of the type guessed from the
      // name, and a missing type becomes "".
      if (TextUtils.isEmpty(fileItem.shareTitle)) {
        mimeType = MimeUtil.getMimeTypeFromFileName(fileItem.name);
      } else {
        mimeType = fileItem.shareTitle;
      } 
      if (mimeType == null)
        mimeType = ""; 
      if (!TextUtils.isEmpty(fileItem.path)) {
        Uri uri;
        // Media items on the primary emulated storage are shared through their MediaStore Uri.
        // Media items elsewhere, and every non-media item from Android N on, go through the
        // FileProvider authority. Older releases use getUri.
        if (fileItem.mediaId != -1L) {
          if (fileItem.path.startsWith("/storage/emulated/0")) {
            uri = getMediaUri(fileItem.path, fileItem.mediaId);
          } else {
            File file = new File(fileItem.path);
            uri = FileProvider.getUriForFile(context, "com.ixlalor.filemanager.safefiles", file);
          } 
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          uri = getUri(context, fileItem);
        } else {
          File file = new File(fileItem.path);
          uri = FileProvider.getUriForFile(context, "com.ixlalor.filemanager.safefiles", file);
        } 
        uris.add(uri);
        mimeTypes.add(mimeType);
        continue;
      } 
      // Items without a path exist only as provider documents and are addressed by authority and
      // document id.
      uris.add(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? FileManagerProvider.getUriForPathPrefix(fileItem.authority, fileItem.documentId)
          : DocumentsContract.buildDocumentUri(fileItem.authority, fileItem.documentId));
      mimeTypes.add(mimeType);
    } 
    int size = uris.size();
    if (size <= 0)
      return; 
    Intent intent = new Intent(size > 1 ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND");
    intent.addFlags(-2147483581);
    intent.addCategory("android.intent.category.DEFAULT");
    if (uris.size() == 1) {
      if (TextUtils.isEmpty(mimeTypes.get(0))) {
        intent.setType("*/*");
        intent.putExtra("android.intent.extra.STREAM", uris.get(0));
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        Logger.logInfo("FileUtils doShare resInfo size = " + (resolveInfos != null ? resolveInfos.size() : -1));
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
          List<Intent> targetIntents = new ArrayList<>();
          List<String> packageNames = new ArrayList<>();
          // One intent per package, leaving out the messaging apps
          for (ResolveInfo resolveInfo : resolveInfos) {
            Intent targetIntent = new Intent("android.intent.action.SEND");
            targetIntent.addFlags(-2147483581);
            targetIntent.setType("*/*");
            targetIntent.putExtra("android.intent.extra.STREAM", uris.get(0));
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (!activityInfo.packageName.contains("com.google.android.apps.messaging") && !activityInfo.packageName.contains("com.android.mms") && !activityInfo.packageName.contains("com.google.android.talk") && 
              !packageNames.contains(activityInfo.packageName)) {
              packageNames.add(activityInfo.packageName);
              targetIntent.setPackage(activityInfo.packageName);
              targetIntents.add(targetIntent);
            } 
          } 
          if (targetIntents.isEmpty())
            return; 
          // The first per-package intent becomes the chooser's main intent and the rest are
          // offered as initial intents. Every intent carries the same stream Uri.
          Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), context.getResources().getString(R.string.actions_share));
          if (chooserIntent == null) {
            Logger.logInfo("FileUtils doShare chooserIntent is null ");
            return;
          } 
          chooserIntent.addFlags(-2147483581);
          chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", targetIntents.toArray(new Parcelable[0]));
          try {
            context.startActivity(chooserIntent);
            return;
          } catch (ActivityNotFoundException activityNotFoundException) {
            Logger.logInfo("FileUtils doShare startacitivity e = " + activityNotFoundException);
            return;
          } 
        } 
        // An unknown-type share with no matching activity ends here without any feedback.
        return;
      } 
      intent.setType(mimeTypes.get(0));
      intent.putExtra("android.intent.extra.STREAM", uris.get(0));
    } else {
      // Several files are sent with SEND_MULTIPLE and a type that covers all of them, from
      // getCommonMimeType.
      String commonType = getCommonMimeType(mimeTypes);
      Logger.logInfo("FileUtils doShare many file common type = " + commonType);
      intent.setType(commonType);
      intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
    } 
    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.actions_share)));
  }
  
  /**
   * Moves a safe-box file, found through sourcePath, into a sibling name or subdirectory, creating
   * the subdirectory if needed. An existing target is replaced by a unique name from
   * buildUniqueName. The sourcePath must be non-null.
   */
  public static void renameSafe(FileItem fileItem, String subDirectory, String newName) {
    Context context = GestureBarApplication.getAppContext();
    String parent = new File(fileItem.sourcePath).getParent();
    if (!TextUtils.isEmpty(subDirectory)) {
      parent = parent + File.separator + subDirectory;
      File directory = new File(parent);
      if (!directory.exists())
        Logger.logInfo("FileUtils renameSafeFile mkdir result =  " + directory.mkdirs()); 
    } 
    File target = new File(parent, newName);
    if (target.exists()) {
      String uniquePath = buildUniqueName(context, target.getAbsolutePath(), R.string.create_copy_regexp);
      target = new File(uniquePath);
    } 
    File source = new File(fileItem.sourcePath);
    if (source.exists()) {
      boolean success = source.renameTo(target);
      Logger.logInfo("FileUtils renameSafeFile rename success = " + success);
      if (!success) {
        // Rename failed, fall back to copy and delete
        if (!StorageUtil.hasStorageRoom(context, parent)) {
          Logger.logInfo("FileUtilsrenameSafeFile copy success = " + success);
          return;
        } 
        try {
          success = copyFile(source, target, null, new CancellationSignal());
          Logger.logInfo("FileUtils renameSafeFile copy success = " + success);
        } catch (Exception exception) {
          Logger.logInfo("FileUtils renameSafeFile e = " + exception);
        } 
        // The source is deleted only after a successful copy that left the target in place, so a
        // failed copy never loses the original.
        if (success && target.exists())
          Logger.logInfo("FileUtils renameSafeFile deleteResult =  " + source.delete()); 
      } 
    } 
  }
  
  /**
   * Rounds value up to the next number of the form 2^k times a power of 1000 with k at most 9: 1,
   * 2, 4 ... 512, 1000, 2000 ... 512000, 1000000 and so on. Example: 700 gives 1000 and 3000 gives
   * 4000. Zero or negative values give 1.
   */
  public static long roundUpToNiceUnit(long value) {
    long factor = 1L;
    long unit = 1L;
    // Powers of two up to 512, then the next unit of 1000
    while (true) {
      long candidate = factor * unit;
      if (candidate >= value)
        return candidate; 
      factor <<= 1;
      if (factor > 512L) {
        unit *= 1000L;
        factor = 1L;
      } 
    } 
  }
  
  /**
   * Forces the descriptor's data to the device. A null stream counts as success, and a sync
   * failure is logged and reported as false.
   */
  public static boolean syncStream(FileOutputStream stream) {
    if (stream != null)
      try {
        stream.getFD().sync();
      } catch (IOException ioException) {
        Logger.logInfo("FileUtils sync fail ignored = " + ioException);
        return false;
      }  
    return true;
  }
  
  /**
   * Reserves name in directoryPath using a per-directory cache shared across calls. It returns
   * false when the name is already on disk or was reserved earlier. Null arguments return true
   * without reserving anything.
   */
  public static boolean registerName(String directoryPath, String name, HashMap<String, ArrayList<String>> namesByDirectory) {
    if (directoryPath != null && name != null) {
      ArrayList<String> names = namesByDirectory.get(directoryPath);
      if (names != null) {
        if (names.contains(name))
          return false; 
        names.add(name);
        return true;
      } 
      // The first call for a directory seeds the cache with its current listing, so later calls
      // compare against disk contents plus names reserved since, without listing again.
      ArrayList<String> newNames = new ArrayList<>();
      namesByDirectory.put(directoryPath, newNames);
      File file = new File(directoryPath);
      if (file.exists() && file.isDirectory()) {
        File[] files = listFilesSafely(file);
        if (files != null) {
          for (File child : files)
            newNames.add(child.getName()); 
        } 
      } 
      if (newNames.contains(name))
        return false; 
      newNames.add(name);
    } 
    return true;
  }
}
