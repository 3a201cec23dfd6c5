/*
 * Tracks the device's storage volumes through the platform StorageManager. The manager, the
 * internal and removable volume roots, the app data directory and an OTG flag are cached in static
 * fields that every method shares. Most queries first call ensureStorageManager, which sets
 * sStorageManager from the application context on first use. They then either refresh the cached
 * roots with updateVolumePaths or ask StoragePathUtil for them, and finally map a path to its
 * StorageVolume state string such as "mounted" or "checking". Deciding whether a path belongs to a
 * volume is a plain string prefix test against the volume roots. The OTG flag is worked out on a
 * background thread, so callers see its default of false until that check finishes.
 */
package app.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import app.compat.FeatureCompat;
import app.compat.StoragePathUtil;
import app.threads.NamedRunnable;

import com.velvatra.common.MyApplication;
import com.velvatra.common.thread.ThreadManager;
import com.velvatra.common.utils.AndroidVersion;
import com.velvatra.common.utils.AppState;
import com.velvatra.common.utils.KtAppUtils;
import com.velvatra.common.utils.LogUtils;
import com.velvatra.common.utils.StorageUtils;
import com.oplus.compat.utils.util.UnSupportedApiVersionException;
import com.oplus.filemanager.dfm.DfmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import storage.StorageVolumeCompat;
import storage2.StorageLocations;

public abstract class VolumeEnvironment {
    /**
     * Root of the removable volume, written by updateVolumePaths or taken from StoragePathUtil on
     * OTG builds; null until first resolved and overwritten on each refresh.
     */
    public static String sExternalSdDir;
    /**
     * Root of the non-removable volume, written by getInternalSdPath and by every volume scan.
     */
    public static String sInternalSdDir;
    public static StorageManager sStorageManager;
    /**
     * Cached dataDir from ApplicationInfo; once set, getAppDataDir never queries the package
     * manager again.
     */
    public static String sDataDir;

    /**
     * Stays true until a background check finishes, so each isOTGVersion call made before then
     * submits another check task.
     */
    public static volatile boolean sNeedCheckOTGVersion = true;
    public static volatile boolean sOTGVersion;

    public static StorageManager getStorageManager(Context context) {
        return (StorageManager) context.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * A null context leaves an unset manager unset and returns false, but a manager cached earlier
     * still yields true even for a null context.
     */
    public static boolean ensureStorageManager(Context context) {
        if (context != null && sStorageManager == null) {
            LogUtils.d("VolumeEnvironment", "checkStorageManager getStorageManager");
            sStorageManager = getStorageManager(context);
        }
        return sStorageManager != null;
    }

    /**
     * Path matching is a raw string prefix test, so a root of /storage/ABCD matches both
     * /storage/ABCD/Music and /storage/ABCD1.
     */
    public static boolean isInVolumePaths(Context context, String path) {
        List<String> storagePaths = getStoragePaths(context);
        // A null context, a null or empty root list, or an empty path all give false.
        if (storagePaths != null && storagePaths.size() != 0) {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            for (String volumePath : storagePaths) {
                if (!TextUtils.isEmpty(volumePath) && path.startsWith(volumePath)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean getOTGVersion() {
        return sOTGVersion;
    }

    public static void setOTGVersion(boolean otgVersion) {
        sOTGVersion = otgVersion;
    }

    /**
     * Returns the cached value at once, so the call that starts the check gets the value stored
     * before it, which is false in a fresh process.
     */
    public static boolean isOTGVersion(Context context) {
        if (sNeedCheckOTGVersion && context != null) {
            LogUtils.v("VolumeEnvironment", "isOTGVersion isNeedCheckOTGVersion ");
            // The OTG flag is resolved once on a background thread; until then the cached value is returned.
            ThreadManager.getInstance().submitDefault(new NamedRunnable(new Runnable() {
                @Override
                public void run() {
                    VolumeEnvironment.setOTGVersion(FeatureCompat.isPlatformIntact());
                    LogUtils.i("VolumeEnvironment", "isOTGVersion saved --> " + VolumeEnvironment.getOTGVersion());
                    // The flag is cleared only after the result is stored, so calls arriving while
                    // the task runs can still queue more checks.
                    VolumeEnvironment.setNeedCheckOTGVersion(false);
                }
            }, "VolumeEnvironment", null));
        }
        LogUtils.d("VolumeEnvironment", "isOTGVersion " + sOTGVersion);
        return sOTGVersion;
    }

    public static void setNeedCheckOTGVersion(boolean needCheck) {
        sNeedCheckOTGVersion = needCheck;
    }

    /**
     * A null or empty external root makes this false for every path.
     */
    public static boolean isExternalSdPath(Context context, String path) {
        String externalPath = StoragePathUtil.getExternalPath(context);
        return !TextUtils.isEmpty(externalPath) && !TextUtils.isEmpty(path) && path.startsWith(externalPath);
    }

    /**
     * Resolves once and caches the result; if the lookup throws or returns null, the fallback
     * below is rebuilt on every call and never cached.
     */
    public static String getAppDataDir(Context context) {
        try {
            if (sDataDir == null) {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                if (applicationInfo != null) {
                    sDataDir = applicationInfo.dataDir;
                    return sDataDir;
                }
            } else {
                return sDataDir;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("VolumeEnvironment", e.getMessage());
        }
        // Fallback of the form /data/user/<userId>/<applicationId>; for example, user 0 gives
        // /data/user/0/<applicationId>.
        return "/data/user/" + AppState.getUserId() + File.separator + KtAppUtils.INSTANCE.getApplicationId(MyApplication.getRomName(), MyApplication.getProcessName());
    }

    /**
     * Returns "" when there are no segments or the first one is null, and skips later null
     * segments; for example, ("cache", null, "a.txt") gives <dataDir>/cache/a.txt.
     */
    public static String buildAppDataPath(Context context, String... segments) {
        if (segments != null && segments.length != 0 && segments[0] != null) {
            StringBuilder pathBuilder = new StringBuilder(getAppDataDir(context));
            int length = segments.length;
            for (int i = 0; i < length; i++) {
                String segment = segments[i];
                if (segment != null) {
                    pathBuilder.append(File.separator).append(segment);
                }
            }
            LogUtils.d("VolumeEnvironment", "getDataDirPath pathBuilder: " + pathBuilder.toString());
            return pathBuilder.toString();
        }
        return "";
    }

    /**
     * With mountedOnly true only "mounted" volumes count; with mountedOnly false, "checking"
     * volumes count as well.
     * Returns at the first match.
     */
    public static boolean isAnyVolumeMounted(Context context, boolean mountedOnly) {
        // The mountedOnly branch uses isVolumeMounted, which also counts paths under sdDirectory
        // as mounted and checks DFM paths by connected device; the other branch uses
        // isVolumeAvailable, which has neither special case.
        List<String> storagePaths = getStoragePaths(context);
        if (storagePaths != null) {
            int size = storagePaths.size();
            if (size > 0) {
                int i = 0;
                if (mountedOnly) {
                    while (i < size) {
                        String path = storagePaths.get(i);
                        if (!TextUtils.isEmpty(path) && isVolumeMounted(context, path)) {
                            return true;
                        }
                        i++;
                    }
                    return false;
                }
                while (i < size) {
                    String path = storagePaths.get(i);
                    if (!TextUtils.isEmpty(path) && isVolumeAvailable(context, path)) {
                        return true;
                    }
                    i++;
                }
            }
        }
        return false;
    }

    /**
     * "mounted_ro" also counts here, unlike in isVolumeMounted, which accepts only "mounted".
     */
    public static boolean isInternalSdMounted(Context context) {
        String internalSdState = getInternalSdState(context);
        return internalSdState != null && (internalSdState.equals("mounted") || internalSdState.equals("mounted_ro"));
    }

    public static boolean isExternalSdMounted(Context context) {
        String externalSdState = getExternalSdState(context);
        return externalSdState != null && (externalSdState.equals("mounted") || externalSdState.equals("mounted_ro"));
    }

    public static boolean isSingleVolume(Context context) {
        return getVolumeCount(context) < 2;
    }

    public static int getVolumeCount(Context context) {
        // Returns 2 as soon as one removable volume with a path is mounted or checking, otherwise
        // 1. A secure-eSE device, a null context, a missing manager, a null list or an API
        // exception all give 1, so the result is never 0 or above 2.
        if (!FeatureCompat.isSecureEse() && context != null && ensureStorageManager(context)) {
            List<StorageVolume> storageVolumes = sStorageManager.getStorageVolumes();
            if (storageVolumes == null) {
                return 1;
            }
            try {
                for (StorageVolume storageVolume : storageVolumes) {
                    if (storageVolume.isRemovable() && getVolumePath(storageVolume) != null && ("mounted".equals(getStateOf(storageVolume)) || "checking".equals(getStateOf(storageVolume)))) {
                        return 2;
                    }
                }
                return 1;
            } catch (UnSupportedApiVersionException e) {
                LogUtils.e("VolumeEnvironment", "getVolumeCount error " + e.getMessage());
                return 1;
            }
        }
        return 1;
    }

    /**
     * Prefers StoragePathUtil. Only when that returns empty does a full volume scan refill
     * sInternalSdDir, and that scan can also overwrite sExternalSdDir as a side effect.
     */
    public static String getInternalSdPath(Context context) {
        if (context == null) {
            return null;
        }
        String internalPath = StoragePathUtil.getInternalPath(context);
        sInternalSdDir = internalPath;
        if (TextUtils.isEmpty(internalPath)) {
            updateVolumePaths(context);
        }
        return sInternalSdDir;
    }

    public static String getExternalSdPath(Context context) {
        if (context == null) {
            return null;
        }
        // On OTG builds the root comes from StoragePathUtil, and the manager is initialised only
        // so that later state lookups can use it; otherwise a volume scan supplies the root.
        if (isOTGVersion(context)) {
            sExternalSdDir = StoragePathUtil.getExternalPath(context);
            LogUtils.d("VolumeEnvironment", "getExternalSdPath isOTGVersion  sExternalSdDir");
            ensureStorageManager(context);
        } else {
            updateVolumePaths(context);
        }
        return sExternalSdDir;
    }

    public static String getInternalSdState(Context context) {
        // The scan runs first so that the state reflects the current volume list rather than an
        // old cached root.
        updateVolumePaths(context);
        if (sInternalSdDir == null) {
            return null;
        }
        return getPathState(sStorageManager, sInternalSdDir);
    }

    public static String getExternalSdState(Context context) {
        if (isOTGVersion(context)) {
            sExternalSdDir = StoragePathUtil.getExternalPath(context);
            ensureStorageManager(context);
        } else {
            updateVolumePaths(context);
        }
        if (sExternalSdDir == null) {
            return null;
        }
        return getPathState(sStorageManager, sExternalSdDir);
    }

    /**
     * Returns null for a null context; otherwise the root list comes from
     * StoragePathUtil.getOtgPaths.
     */
    public static List<String> getStoragePaths(Context context) {
        if (context == null) {
            return null;
        }
        return StoragePathUtil.getOtgPaths(context);
    }

    public static Pair<Long, Long> getStorageSizes(Context context) {
        List<String> storagePaths;
        long total = 0;
        long available = 0;
        long totalSum = 0;
        // Sums sizes only over roots that are mounted or checking, and skips non-positive sizes.
        // For example, roots of 64 GB total with 10 GB free and 32 GB with 5 GB free give (96 GB,
        // 15 GB). A null context or no roots gives (0, 0).
        if (context != null && (storagePaths = getStoragePaths(context)) != null && storagePaths.size() > 0) {
            int size = storagePaths.size();
            for (int i = 0; i < size; i++) {
                String path = storagePaths.get(i);
                if (!TextUtils.isEmpty(path) && isVolumeAvailable(context, path)) {
                    long availableSize = AppState.getAvailableSize(path);
                    if (availableSize > 0) {
                        available += availableSize;
                    }
                    long totalSize = AppState.getTotalSize(path);
                    if (totalSize > 0) {
                        totalSum += totalSize;
                    }
                }
            }
            total = totalSum;
        }
        return new Pair<>(total, available);
    }

    public static ArrayList<String> getMountedVolumePaths() {
        // Only "mounted" volumes are listed; "checking" ones are left out.
        return listVolumePaths(true);
    }

    /**
     * The mounted volume that holds the path, or null.
     */
    public static String getRootPath(String path) {
        // The first root that is a string prefix of the path wins, so when roots nest, the order
        // returned by the manager decides the result.
        ArrayList<String> roots = getMountedVolumePaths();
        if (roots != null && path != null) {
            for (String root : roots) {
                if (path.startsWith(root)) {
                    return root;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no manager or no volume. An API exception partway through the
     * loop returns the roots collected up to that point.
     */
    public static ArrayList<String> listVolumePaths(boolean includeChecking) {
        if (!ensureStorageManager(MyApplication.getContext())) {
            return null;
        }
        List<StorageVolume> storageVolumes = sStorageManager.getStorageVolumes();
        if (storageVolumes == null || storageVolumes.size() <= 0) {
            return null;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            for (StorageVolume storageVolume : storageVolumes) {
                String volumePath = getVolumePath(storageVolume);
                boolean isThisStateMounted = "mounted".equals(getStateOf(storageVolume));
                if (includeChecking) {
                    isThisStateMounted |= "checking".equals(getStateOf(storageVolume));
                }
                // On secure-eSE devices only the internal volume can be listed, and the internal
                // path is resolved again on every iteration.
                if (FeatureCompat.isSecureEse()) {
                    String internalSdPath = getInternalSdPath(MyApplication.getContext());
                    if (!TextUtils.isEmpty(internalSdPath) && internalSdPath.equals(volumePath) && isThisStateMounted) {
                        arrayList.add(volumePath);
                    }
                } else if (volumePath != null && isThisStateMounted) {
                    arrayList.add(volumePath);
                }
            }
        } catch (UnSupportedApiVersionException e) {
            LogUtils.e("VolumeEnvironment", "getVolumePathList error " + e.getMessage());
        }
        return arrayList;
    }

    public static String getStateOf(StorageVolume volume) {
        // Returns "unknown" rather than null for a null volume.
        if (volume != null) {
            return volume.getState();
        }
        return "unknown";
    }

    /**
     * The manager must be non-null. A path that no volume owns reports "unknown", which the mount
     * checks here treat as not mounted.
     */
    public static String getPathState(StorageManager storageManager, String path) {
        StorageVolume storageVolume = storageManager.getStorageVolume(new File(path));
        if (storageVolume != null) {
            return storageVolume.getState();
        }
        return "unknown";
    }

    public static boolean isUnmountedPath(Context context, String path) {
        // Multi-app paths are never reported as unmounted, whatever their volume state.
        return !isMultiAppPath(path) && !isVolumeAvailable(context, path);
    }

    public static boolean isMultiAppPath(String path) {
        if (TextUtils.isEmpty(path)) {
            LogUtils.e("VolumeEnvironment", "isMultiAppVolume  path is empty");
            return false;
        }
        // Tests whether the given path is a prefix of sdDirectory, not the reverse, so sdDirectory
        // itself and each of its ancestor directories match.
        return StorageLocations.sdDirectory.startsWith(path);
    }

    public static boolean isVolumeMounted(Context context, String path) {
        if (context != null && !TextUtils.isEmpty(path)) {
            if (!ensureStorageManager(context)) {
                return false;
            }
            // Order matters here. Paths under sdDirectory count as mounted without asking the
            // manager, DFM paths depend only on a connected device, and only other paths reach the
            // state lookup, where read-only and checking volumes give false.
            if (path.startsWith(StorageLocations.sdDirectory)) {
                return true;
            }
            if (StorageUtils.isDfmPath(path)) {
                return DfmManager.getConnectedDevice() != null;
            }
            // An IllegalArgumentException from the lookup is treated as not mounted.
            try {
                return "mounted".equals(getPathState(sStorageManager, path));
            } catch (IllegalArgumentException unused) {
            }
        }
        return false;
    }

    public static boolean isVolumeAvailable(Context context, String path) {
        boolean available = false;
        if (context != null && !TextUtils.isEmpty(path)) {
            if (!ensureStorageManager(context)) {
                return false;
            }
            try {
                // True for "mounted" or "checking"; the state can be looked up twice, once for
                // each comparison.
                if (!"mounted".equals(getPathState(sStorageManager, path)) && !"checking".equals(getPathState(sStorageManager, path))) {
                    return available;
                }
                available = true;
                return available;
            } catch (IllegalArgumentException unused) {
            }
        }
        return false;
    }

    public static String getVolumePath(StorageVolume storageVolume) {
        String path;
        // From API 30 the root comes from getDirectory, giving "" for a volume with no directory;
        // older releases go through StorageVolumeCompat.
        if (AndroidVersion.isSdkAtLeast30()) {
            if (storageVolume.getDirectory() != null) {
                path = storageVolume.getDirectory().getAbsolutePath();
            } else {
                path = "";
            }
            return path;
        }
        return StorageVolumeCompat.getPath(storageVolume);
    }

    /**
     * Puts each volume in the external slot if it is removable and in the internal slot otherwise.
     * When there are several of one kind, the last one in the list wins, and a slot with no
     * matching volume keeps its previous value.
     */
    public static void updateVolumePaths(Context context) {
        if (!ensureStorageManager(context)) {
            return;
        }
        List<StorageVolume> storageVolumes = sStorageManager.getStorageVolumes();
        if (storageVolumes.isEmpty()) {
            return;
        }
        LogUtils.i("VolumeEnvironment", "the length of volumes[] is: " + storageVolumes.size() + " ,expected is 1 or 2 !");
        try {
            for (int i = 0; i < storageVolumes.size(); i++) {
                if (storageVolumes.get(i).isRemovable()) {
                    sExternalSdDir = getVolumePath(storageVolumes.get(i));
                } else {
                    sInternalSdDir = getVolumePath(storageVolumes.get(i));
                }
            }
        } catch (UnSupportedApiVersionException e) {
            LogUtils.e("VolumeEnvironment", "update getPathFromStorageVolume error " + e.getMessage());
        }
        LogUtils.v("VolumeEnvironment", "update sExternalSdDir " + sInternalSdDir);
    }
}
