/*
 * Feeds files to the system media scanner one at a time, expanding directories into their files
 * first. Each scanFiles call starts a ScanTask on a new thread that walks the given paths,
 * connects a MediaScannerConnection, and scans the next queued entry each time the connection
 * reports ready or a scan completes. Empty directories get a placeholder temp.txt so they are
 * scanned too; placeholders sit in the shared scannedPaths set while the task runs and are deleted
 * and removed from MediaStore when the queue drains.
 */
package com.ixlalor.filemanager.monitor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaScanner {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile MediaScanner instance;
    /**
     * Guards scannedPaths, which several ScanTask threads update.
     */
    private final Object lock = new Object();
    private final Set<String> scannedPaths = new HashSet<>();

    private MediaScanner() {}

    public static MediaScanner getInstance() {
        if (instance == null) {
            synchronized (MediaScanner.class) {
                if (instance == null) {
                    instance = new MediaScanner();
                }
            }
        }
        return instance;
    }

    public Set<String> getScannedPaths() {
        synchronized (lock) {
            // Returns a snapshot so callers can iterate without holding the lock.
            return new HashSet<>(scannedPaths);
        }
    }

    public void scanFile(Context context, ScanEntry entry) {
        List<ScanEntry> entries = new ArrayList<>(1);
        entries.add(entry);
        scanFiles(context, entries);
    }

    public void scanFiles(Context context, List<ScanEntry> entries) {
        // The walk in ScanTask.start touches the file system, so it runs off the calling thread.
        new Thread(() -> new ScanTask(context.getApplicationContext(), entries).start()).start();
    }

    public class ScanTask implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * Entries as the caller gave them, before directory expansion.
         */
        private List<ScanEntry> pending = null;
        /**
         * Placeholder files this task created, to delete once scanning ends.
         */
        private List<String> added = new ArrayList<>();
        /**
         * Expanded list of files still to scan, built in start.
         */
        private List<ScanEntry> queue = null;

        private final Context appContext;

        private MediaScannerConnection connection;

        public ScanTask(Context context, List<ScanEntry> entries) {
            this.appContext = context.getApplicationContext();
            this.pending = entries;
            this.connection = new MediaScannerConnection(context, this);
        }

        /**
         * Called once on connect and once per completed scan, so entries are scanned strictly one
         * after another; taking from the end means the last collected entry is scanned first.
         */
        private void processNext() {
            if (queue != null && !queue.isEmpty()) {
                // Take the last element
                final ScanEntry next = queue.remove(queue.size() - 1);
                // The scan request is issued on a separate thread rather than inside the
                // connection callback.
                new Thread(() -> {
                    if (connection.isConnected()) {
                        connection.scanFile(next.path, next.mimeType);
                    }
                }).start();
            } else {
                // Queue drained: placeholder files are deleted, their File objects collected into
                // files and removed from MediaStore, then the connection is closed and the paths
                // leave the shared set.
                if (added.size() > 0) {
                    ArrayList<File> files = new ArrayList<>();
                    for (String path : added) {
                        FileOperations.deleteFile(appContext, path, null, files, null);
                    }
                    FileOperations.removeFromMediaStoreInBackground(appContext, files);
                }
                this.connection.disconnect();

                MediaScanner scanner = MediaScanner.getInstance();
                synchronized (scanner.lock) {
                    scanner.scannedPaths.removeAll(added);
                }
                added.clear();
            }
        }

        /**
         * Example: a directory D holding a.jpg and an empty subdirectory E queues D/a.jpg with the
         * MIME type from its name, and creates E/temp.txt, queued with a null MIME type.
         */
        private void collectEntry(ScanEntry entry) {
            File file = new File(entry.path);
            // Anything that is not a regular file is treated as a directory; a null or zero-length
            // listing counts as empty.
            if (file.isFile()) {
                queue.add(entry);
            } else {
                File[] children = FileOperations.listFilesSafely(file);
                if (children == null || children.length <= 0) {
                    FileOperations.createFile(entry.path, "temp.txt");
                    String tempPath = entry.path + File.separator + "temp.txt";
                    queue.add(new ScanEntry(tempPath, null));
                    added.add(tempPath);
                    MediaScanner scanner = MediaScanner.getInstance();
                    synchronized (scanner.lock) {
                        scanner.scannedPaths.add(tempPath);
                    }
                } else {
                    for (File child : children) {
                        String mime = MimeUtil.getMimeTypeFromFileName(child.getName());
                        collectEntry(new ScanEntry(child.getAbsolutePath(), mime));
                    }
                }
            }
        }

        public void start() {
            // Nothing is collected or connected for a null or empty request.
            if (pending == null || pending.isEmpty()) return;

            queue = new ArrayList<>();
            for (ScanEntry entry : pending) {
                collectEntry(entry);
            }

            // Connecting last means the queue is complete before onMediaScannerConnected starts
            // taking from it.
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            processNext();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            processNext();
        }
    }

    public static class ScanEntry {
        public String path;
        public String mimeType;

        public ScanEntry(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            ScanEntry other = (ScanEntry) obj;
            if (this.path == null) {
                if (other.path != null) return false;
            } else if (!this.path.equals(other.path)) return false;
            if (this.mimeType == null) {
                if (other.mimeType != null) return false;
            } else if (!this.mimeType.equals(other.mimeType)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The hash comes from path when present, otherwise from mimeType.
            if (path != null) return path.hashCode();
            if (mimeType != null) return mimeType.hashCode();
            return super.hashCode();
        }
    }
}
