/*
 * Tracks a navigation position in storage. The constructor reads internal and external storage
 * paths and the volume list into static fields shared by all instances, derives the top-level
 * directory from the internal path, and pushes a starting PathEntry onto pathStack. PathEntry
 * equality and hashing use only path, so list lookups match entries by path alone. getCurrentPath
 * returns the internal root whenever neither an external path nor any volume is known.
 */
package app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.common.utils.FileManagerLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class PathHelper {
    private static final String TAG_WITHOUT_PACKAGE_NAME = "PathHelper";

    public static List<?> storageVolumes;

    public WeakReference<Context> contextRef;

    public static String internalRootPath;
    public static String externalRootPath;
    public static String rootDirectory;

    public LinkedList<PathEntry> pathStack = new LinkedList<>();

    public String currentPath;
    public PathEntry currentEntry;

    public PathHelper(Context context) {
        super();

        contextRef = new WeakReference<>(context);
        // These statics are overwritten by every new instance, so every instance sees the values
        // from the most recent constructor.
        externalRootPath = VolumeEnvironment.getExternalSdPath(contextRef.get());
        internalRootPath = VolumeEnvironment.getInternalSdPath(contextRef.get());
        storageVolumes = VolumeEnvironment.getStoragePaths(contextRef.get());

        if (internalRootPath != null) {
            FileManagerLog.debugWithTag(TAG_WITHOUT_PACKAGE_NAME, "ROOT_INTERNAL_PATH = " + internalRootPath);
            // Keeps only the first path segment. "/storage/emulated/0" becomes
            // "storage/emulated/0", its first slash is at index 7, so rootDirectory becomes
            // "/storage". When internalRootPath is null, rootDirectory keeps its earlier static
            // value.
            String path = internalRootPath.substring(1);
            int pre = path.indexOf("/");
            rootDirectory = "/" + path.substring(0, pre);
        }

        currentPath = rootDirectory;
        // With no external path and no volumes the start is the internal root; otherwise it is the
        // top-level directory.
        if (TextUtils.isEmpty(externalRootPath)
                && (storageVolumes == null || storageVolumes.size() == 0)) {
            currentEntry = new PathEntry(internalRootPath);
            currentPath = internalRootPath;
        } else {
            currentEntry = new PathEntry(currentPath);
        }

        if (!pathStack.contains(currentEntry)) {
            pathStack.push(currentEntry);
        }

    }

    public static class PathEntry {
        public int index;
        public String name;
        public String path;
        public int depth = 0;

        /**
         * name is the last path segment taken by FilenameUtils.getName, e.g. "0" for
         * "/storage/emulated/0".
         */
        public PathEntry(String p) {
            path = p;
            name = FilenameUtils.getName(p);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PathEntry other = (PathEntry) obj;
            if (path == null) {
                if (other.path != null)
                    return false;
            } else if (!path.equals(other.path))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((path == null) ? 0 : path.hashCode());
            return result;
        }
    }

    public String getCurrentPath() {
        if (TextUtils.isEmpty(externalRootPath)
                && (storageVolumes == null || storageVolumes.size() == 0)) {
            return internalRootPath;
        }
        return currentPath;
    }
}
