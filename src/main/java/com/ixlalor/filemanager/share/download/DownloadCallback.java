package com.ixlalor.filemanager.share.download;

import android.os.Environment;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.filedash.client.DownloadItem;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MimeUtil;

import d.b0;
import d.f_2;

import e.g;
import e.o;

import java.io.File;
import java.io.IOException;

/**
 * Handles one DownloadItem's response. It writes to an "ofm_….part" temp file in the public
 * Downloads directory and renames it once the whole body has arrived.
 */
public class DownloadCallback implements f_2 {
    private final DownloadItem task;

    public DownloadCallback(@NonNull DownloadItem task) {
        this.task = task;
    }

    /**
     * Returns the number of bytes copied, or 0 without touching state if the task is already
     * paused. Pause is checked after every loop pass.
     */
    private long copyBody(g source, e.f_2 sink,
                          e.e_2 buffer) throws IOException {
        if (task.state == DownloadItem.DownloadState.PAUSE) {
            return 0;
        }
        task.state = DownloadItem.DownloadState.RUNNING;
        task.refreshView();
        long bytesRead, totalBytesRead = 0;
        while (-1 != (bytesRead = source.b(buffer, 524288L))) {
            sink.c();
            totalBytesRead += bytesRead;
            // stop if paused.
            if (task.state == DownloadItem.DownloadState.PAUSE) {
                return totalBytesRead;
            }
            // Progress is reported only after it moves more than 524288 bytes past the recorded
            // value. For example, 600000 read with 0 recorded triggers an update. The check after
            // the loop reports the remainder.
            if (Math.abs(totalBytesRead - task.downloadedBytes) > 524288L) {
                task.updateProgress(totalBytesRead);
            }
        }
        // should update at last.
        if (task.downloadedBytes != totalBytesRead) {
            task.updateProgress(totalBytesRead);
        }
        return totalBytesRead;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator keeps "/Download2/x" from
     * matching a dir of "/Download".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Called on any I/O failure. It pauses the task, rechecks overall completion, and deletes the
     * partial file whose path is in sourceUrl.
     */
    private void cleanupDownload() {
        task.viewHolder = null;
        task.pauseDownload();
        DownloadCenter.tryFinish();
        // remove last paused cache file
        if (task.sourceUrl != null) {
            FileOperations.deleteFileOrDirectory(new File(task.sourceUrl));
        }
    }

    @Override
    public void a(d.e_2 call, b0 response) throws IOException {
        if (!response.o()) {
            task.pauseDownload();
        } else {
            File dir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // The temp path is kept in sourceUrl so cleanupDownload can delete it.
            File destination = File.createTempFile(tmpPrefix, tmpPostfix, dir);
            task.sourceUrl = destination.getAbsolutePath();

            // copy the response body into the temporary file
            try (g source = response.g().h();
                 e.f_2 sink = o.a(o.a(destination));
                 e.e_2 sinkBuffer = sink.b()) {
                long totalBytesRead = copyBody(source, sink, sinkBuffer);
                // whole body received.
                if (totalBytesRead == response.g().g()) {
                    //Rename destination
                    String fileName = task.fileName;
                    if (fileName != null) {
                        // Keeps only the last path segment, so names like "a/b" cannot point into
                        // a subfolder. The final name is checked again below.
                        fileName = new File(fileName).getName();
                    }
                    // On a name clash, a free name is derived in the same directory.
                    if (!FileOperations.isNameAvailable(dir.getAbsolutePath(),
                                                        fileName)) {
                        fileName = FileOperations
                                .getAvailableFileName(new File(dir, fileName));
                    }
                    // With a null name, or one resolving outside dir, the .part file stays and the
                    // task state is left unchanged.
                    if (fileName != null && isInsideDirectory(dir, new File(dir, fileName))) {
                        File targetFile = new File(dir, fileName);
                        destination.renameTo(targetFile);
                        // Cleared so a later cleanupDownload does not delete the renamed file.
                        task.sourceUrl = null;
                        task.state = DownloadItem.DownloadState.SUCCESS;
                        task.setCompleted(true);
                        String mimeType = MimeUtil.getMimeTypeFromFileName(fileName);
                        MediaScanner.getInstance().scanFile(FilemanagerApplication
                                .getInstance(), new MediaScanner.ScanEntry(
                                        targetFile.getAbsolutePath(), mimeType));
                        task.savePath = targetFile.getAbsolutePath();
                    }
                } else if (task.state != DownloadItem.DownloadState.PAUSE) {
                    task.state = DownloadItem.DownloadState.PENDING;
                    task.refreshView();
                }
            } catch (IOException e) {
                e.printStackTrace();
                cleanupDownload();
            }
            // Runs on every outcome of this branch, so completion is re-evaluated after each file.
            DownloadCenter.tryFinish();
        }
        response.close();
    }

    @Override
    public void a(d.e_2 call, IOException e) {
        e.printStackTrace();
        cleanupDownload();
    }

    private final static String tmpPrefix = "ofm_";
    private final static String tmpPostfix = ".part";
}
