/*
 * Deletes files and directory trees while adding each deleted entry's length to the static
 * bytesDeleted counter. deleteFile is the non-throwing entry point; it calls deleteDirectory,
 * which empties a directory through deleteContents and deleteEntry, and deleteEntry calls back
 * into deleteDirectory for each subdirectory. The counter is not reset here, so counting one run
 * means zeroing it with setBytesDeleted first; handler must be set before deleteFile meets a stack
 * overflow.
 */
package recyclebin;

import android.os.Handler;

import com.velvatra.common.StringRes;
import com.velvatra.common.fileutils.JavaFileHelper;
import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public abstract class RecycleBinFileHelper {
    public static final char separator = File.separatorChar;
    public static long bytesDeleted = 0L;
    public static Handler handler;

    public static void setBytesDeleted(long bytes) {
        bytesDeleted = bytes;
    }


    /**
     * Deletes the contents of a directory; every entry is tried and the last failure is rethrown.
     *
     * @param file directory whose contents are deleted
     * @throws IOException in case deletion is unsuccessful
     */
    public static void deleteContents(File file) throws IOException {
        // A missing path, a non-directory and a null listing are only logged, returning just as a
        // successful run would.
        if (!file.exists()) {
            String message = file + " does not exist";
            FileManagerLog.errorWithTag("RecycleBinFileHelper", "message = " + message);
            return;
        }
        if (!file.isDirectory()) {
            String message = file + " is not a directory";
            FileManagerLog.errorWithTag("RecycleBinFileHelper", "message = " + message);
            return;
        }
        List files = JavaFileHelper.listFiles2(file);
        if (files == null) {
            FileManagerLog.errorWithTag("RecycleBinFileHelper", "files == null");
            return;
        }
        // An earlier failure is overwritten by a later one, so only the last entry's message
        // reaches the caller.
        IOException exception = null;
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File f = (File) iterator.next();
            try {
                deleteEntry(f);
            } catch (IOException e) {
                exception = e;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public static boolean deleteFile(File file) {
        if (!file.exists()) {
            FileManagerLog.warnWithTag("RecycleBinFileHelper", "delete file not exists, delete true");
            return true;
        }
        if (file.isDirectory()) {
            try {
                deleteDirectory(file);
                return true;
            } catch (IOException e) {
                FileManagerLog.warnWithTag("RecycleBinFileHelper", "Delete file error.");
                FileManagerLog.errorWithTag("RecycleBinFileHelper", e.getMessage());
                return false;
            } catch (StackOverflowError e2) {
                FileManagerLog.debugWithTag("RecycleBinFileHelper", "delete StackOverflowError");
                handler.post(RecycleBinFileHelper::showDeepPathToast);
                return false;
            }
        } else {
            // The length is counted before delete runs, so a failed delete still adds to the
            // total.
            setBytesDeleted(bytesDeleted + file.length());
            return file.delete();
        }
    }

    public static void showDeepPathToast() {
        ToastUtils.showToast(StringRes.toast_file_name_deep_path);
    }

    /**
     * Deletes a file or directory
     *
     * @param file file or directory to delete.
     * @throws IOException in case of deletion unsuccessful
     */
    public static void deleteEntry(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
            return;
        }
        // Existence is read before deleting so a failure can be reported as a missing file versus
        // an undeletable one; a missing file's length is 0, adding nothing.
        boolean fileExists = file.exists();
        setBytesDeleted(bytesDeleted + file.length());

        if (!file.delete()) {
            if (!fileExists) {
                throw new FileNotFoundException("File does not exist: " + file);
            } else {
                throw new IOException("Unable to delete file: " + file);
            }
        }
    }

    /**
     * Deletes a directory recursively.
     *
     * @param file directory to delete
     * @throws IOException in case deletion is unsuccessful
     */
    public static void deleteDirectory(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // A symbolic link to a directory is removed without descending into it, so the target's
        // contents stay in place.
        if (!isSymbolicLink(file)) {
            deleteContents(file);
        }
        // File.length of a directory is system dependent, so this adds whatever the platform
        // reports for the directory entry itself.
        setBytesDeleted(bytesDeleted + file.length());
        if (!file.delete()) {
            String message =
                    "Unable to delete directory " + file + ".";
            throw new IOException(message);
        }
    }

    public static boolean isSymbolicLink(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        if (isWindows()) {
            return false;
        }
        File fileInCanonicalDir = null;
        // Only the last name component is tested: for /a/link pointing at /b, the parent resolves
        // to /a, giving /a/link, whose canonical form /b differs from its absolute form /a/link,
        // so it counts as a link.
        if (file.getParentFile() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        if (fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile())) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isWindows() {
        return (separator == '\\');
    }
}
