/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.spacemanager;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Finds the pictures on the external storage (and the extra roots appended), marks screenshots,
 * and groups pictures whose bytes are the same. Results come to the listener with result 0; a
 * stopped scan ends with onCancelFinished. White paths are not scanned.
 */
public class SpaceManager {

    private final Set<String> customRoots = new LinkedHashSet<>();

    private final Set<String> whitePaths = new LinkedHashSet<>();

    private volatile boolean photoScanStopped;

    private volatile boolean similarStopped;

    public void clearCustomSdcardRoots() {
        customRoots.clear();
    }

    public void appendCustomSdcardRoots(String path) {
        customRoots.add(path);
    }

    public void appendWhitePath(String path) {
        whitePaths.add(path);
    }

    public int photoScan(ISpaceScanListener listener) {
        photoScanStopped = false;
        listener.onStart();
        PhotoScanResult result = new PhotoScanResult();
        Set<String> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        roots.addAll(customRoots);
        for (String root : roots) {
            if (!collect(new File(root), result.mResultList, listener)) {
                listener.onCancelFinished();
                return -1;
            }
        }
        listener.onFinish(0, result);
        return 0;
    }

    public void stopPhotoScan() {
        photoScanStopped = true;
    }

    public int photoSimilarCategorise(ISpaceScanListener listener, List<PhotoScanResult.PhotoItem> items) {
        similarStopped = false;
        listener.onStart();
        Map<String, PhotoSimilarResult> byContent = new LinkedHashMap<>();
        int done = 0;
        for (PhotoScanResult.PhotoItem item : items) {
            if (similarStopped) {
                listener.onCancelFinished();
                return -1;
            }
            String digest = digest(new File(item.mPath));
            if (digest != null) {
                PhotoSimilarResult group = byContent.get(digest);
                if (group == null) {
                    group = new PhotoSimilarResult();
                    byContent.put(digest, group);
                }
                PhotoSimilarResult.PhotoSimilarBucketItem bucketItem = new PhotoSimilarResult.PhotoSimilarBucketItem();
                bucketItem.mPath = item.mPath;
                bucketItem.mFileSize = item.mSize;
                group.mItemList.add(bucketItem);
            }
            listener.onProgressChanged(++done * 100 / items.size());
        }
        List<PhotoSimilarResult> similar = new ArrayList<>();
        for (PhotoSimilarResult group : byContent.values()) {
            if (group.mItemList.size() > 1) {
                similar.add(group);
                listener.onFound(group);
            }
        }
        listener.onFinish(0, similar);
        return 0;
    }

    public void stopPhotoSimilarCategorise() {
        similarStopped = true;
    }

    public void onDestory() {
        stopPhotoScan();
        stopPhotoSimilarCategorise();
    }

    private boolean collect(File dir, List<PhotoScanResult.PhotoItem> out, ISpaceScanListener listener) {
        if (photoScanStopped) {
            return false;
        }
        if (whitePaths.contains(dir.getPath())) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".") && !collect(file, out, listener)) {
                    return false;
                }
            } else if (isPicture(file.getName())) {
                PhotoScanResult.PhotoItem item = new PhotoScanResult.PhotoItem();
                item.mPath = file.getPath();
                item.mSize = file.length();
                item.mTime = file.lastModified();
                item.mIsScreenShot = file.getPath().toLowerCase(Locale.ROOT).contains("screenshot");
                out.add(item);
                listener.onFound(item);
            }
        }
        return true;
    }

    private static boolean isPicture(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|webp|bmp|heic)$");
    }

    private static String digest(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return file.length() + ":" + sb;
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
