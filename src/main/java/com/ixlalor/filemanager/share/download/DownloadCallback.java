/*
 * Handles the OkHttp response for one DownloadItem. It streams the body into a temporary file in
 * the public Downloads directory while tracking progress and pause state on the item. When the
 * body is complete, it renames the file to the item's name and hands it to the media scanner. An
 * IOException during the copy, or a failed call, deletes the partial file and pauses the item.
 * Each successful response ends with DownloadCenter.tryFinish, so completion can be announced once
 * no task is still running.
 */
package com.ixlalor.filemanager.share.download;

import android.os.Environment;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.filedash.client.DownloadItem;
import com.ixlalor.filemanager.monitor.MediaScanner;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MimeUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;

public class DownloadCallback implements Callback {
    private final DownloadItem task;

    public DownloadCallback(@NonNull DownloadItem task) {
        this.task = task;
    }

    /**
     * Reads up to 524288 bytes per step and writes complete segments to disk as it goes. A pause
     * set on the item elsewhere is checked after every read and ends the copy early, returning the
     * bytes read so far. Progress is reported only when the total drifts more than 524288 bytes
     * from downloadedBytes, plus once at the end. For example, from 0 a total of 600000 triggers
     * an update, and the next comes only after passing 1124288.
     */
    private long copyBody(BufferedSource source, BufferedSink sink,
                          Buffer buffer) throws IOException {
        // A task already paused when the body arrives writes nothing and reports 0 bytes.
        if (task.state == DownloadItem.DownloadState.PAUSE) {
            return 0;
        }
        task.state = DownloadItem.DownloadState.RUNNING;
        task.refreshView();
        long bytesRead, totalBytesRead = 0;
        while (-1 != (bytesRead = source.read(buffer, 524288L))) {
            sink.emitCompleteSegments();
            totalBytesRead += bytesRead;
            // stop if paused.
            if (task.state == DownloadItem.DownloadState.PAUSE) {
                return totalBytesRead;
            }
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
     * Appending the separator keeps a sibling such as Downloads2 from matching Downloads, and
     * canonical paths resolve any .. parts before the comparison.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Clears the view holder, pauses the task and lets DownloadCenter check for completion. It
     * then deletes the partial file, whose path is still held in sourceUrl.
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
    public void onResponse(Call call, Response response) throws IOException {
        // A non-success status pauses the task without creating any file.
        if (!response.isSuccessful()) {
            task.pauseDownload();
        } else {
            File dir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            File destination;
            try {
                // The temp file is named ofm_, then a generated part, then .part. If creation
                // fails, the response is closed before the exception goes back to OkHttp.
                destination = File.createTempFile(tmpPrefix, tmpPostfix, dir);
            } catch (IOException e) {
                response.close();
                throw e;
            }
            // sourceUrl holds the partial file's path until a successful rename sets it to null;
            // cleanupDownload relies on it to delete leftovers.
            task.sourceUrl = destination.getAbsolutePath();

            // copy the response body into the temporary file
            try (BufferedSource source = response.body().source();
                 BufferedSink sink = Okio.buffer(Okio.sink(destination));
                 Buffer sinkBuffer = sink.buffer()) {
                long totalBytesRead = copyBody(source, sink, sinkBuffer);
                // whole body received.
                long contentLength = response.body().contentLength();
                // Complete means the byte count equals Content-Length, or the length is unknown
                // (-1) and the copy was not stopped by a pause.
                if (totalBytesRead == contentLength || (contentLength == -1
                        && task.state != DownloadItem.DownloadState.PAUSE)) {
                    //Rename destination
                    String fileName = task.fileName;
                    if (fileName != null) {
                        // Keeping only the last path element drops any directories carried in the
                        // sender-supplied name.
                        fileName = new File(fileName).getName();
                    }
                    // A name already taken in Downloads is swapped for a free one from
                    // FileOperations.
                    if (!FileOperations.isNameAvailable(dir.getAbsolutePath(),
                                                        fileName)) {
                        fileName = FileOperations
                                .getAvailableFileName(new File(dir, fileName));
                    }
                    // The item is marked SUCCESS only when a name exists and resolves inside
                    // Downloads; otherwise the temp file stays where it is.
                    if (fileName != null && isInsideDirectory(dir, new File(dir, fileName))) {
                        File targetFile = new File(dir, fileName);
                        // Flushing first makes sure buffered bytes are in the file that gets
                        // renamed.
                        sink.flush();
                        destination.renameTo(targetFile);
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
            DownloadCenter.tryFinish();
        }
        response.close();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        cleanupDownload();
    }

    private final static String tmpPrefix = "ofm_";
    private final static String tmpPostfix = ".part";
}
