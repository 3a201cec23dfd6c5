/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tmsdk.common.TMSDKContext;

/**
 * Scans the external storage for rubbish and deletes it. A disk scan finds temporary and log files
 * and thumbnail caches (system rubbish), the cache folders of installed apps under Android/data
 * (install rubbish) and the Android/data folders of apps no longer installed (uninstall
 * rubbish). An app scan sorts an app's own media folders into groups by file type. Scans run on
 * their own thread and report through the callback; folders in the given set are left alone.
 */
public class CleanManager {

    public static final int SCAN_DISK = 0;

    public static final int SCAN_APP = 2;

    private static final int GROUP_CACHE = 10;

    private static final int GROUP_PICTURES = 1001;

    private static final int GROUP_VIDEOS = 1002;

    private static final int GROUP_AUDIO = 2001;

    private static final int GROUP_FILES = 2002;

    private final Map<Integer, Thread> running = Collections.synchronizedMap(new HashMap<>());

    private final Set<String> uninstalled = Collections.synchronizedSet(new HashSet<>());

    private String language = Locale.getDefault().getLanguage();

    public boolean scanDisk(IScanTaskCallBack callBack, Set<String> whitePaths) {
        final Set<String> skipped = whitePaths == null ? Collections.emptySet() : new HashSet<>(whitePaths);
        return start(SCAN_DISK, callBack, holder -> {
            File root = Environment.getExternalStorageDirectory();
            scanSystemRubbish(root, skipped, holder, callBack);
            File data = new File(root, "Android/data");
            File[] apps = data.listFiles(File::isDirectory);
            if (apps != null) {
                for (File app : apps) {
                    if (skipped.contains(app.getPath())) {
                        continue;
                    }
                    if (isInstalled(app.getName())) {
                        File cache = new File(app, "cache");
                        if (cache.isDirectory()) {
                            addTree(holder.getmInstallRubbishes(), app.getName(), app.getName(), true, cache, GROUP_CACHE);
                        }
                    } else {
                        addTree(holder.getmUnInstallRubbishes(), app.getName(), app.getName(), true, app, GROUP_CACHE);
                    }
                }
            }
        });
    }

    public boolean scan4app(String packageName, IScanTaskCallBack callBack) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        return start(SCAN_APP, callBack, holder -> {
            File root = Environment.getExternalStorageDirectory();
            File[] folders = {new File(root, "Android/data/" + packageName), new File(root, "Android/media/" + packageName),
                    new File(root, appFolderName(packageName))};
            for (File folder : folders) {
                scanAppFolder(folder, holder, callBack);
            }
        });
    }

    public AppGroupDesc getGroupInfo(Integer groupId) {
        switch (groupId) {
            case GROUP_CACHE: return new AppGroupDesc("Cache", "Temporary data the app makes again when needed");
            case GROUP_PICTURES: return new AppGroupDesc("Pictures", "Pictures received or saved by the app");
            case GROUP_VIDEOS: return new AppGroupDesc("Videos", "Videos received or saved by the app");
            case GROUP_AUDIO: return new AppGroupDesc("Voice", "Voice messages and audio files");
            case GROUP_FILES: return new AppGroupDesc("Files", "Documents and other files");
            default: return null;
        }
    }

    /** Deletes every entity of the holder marked with status 1, and drops it from the holder. */
    public boolean cleanRubbish(RubbishHolder holder, ICleanTaskCallBack callBack) {
        if (holder == null) {
            return false;
        }
        new Thread(() -> {
            callBack.onCleanStarted();
            int total = 0;
            for (Map<String, RubbishEntity> map : sections(holder)) {
                total += map.size();
            }
            int done = 0;
            for (Map<String, RubbishEntity> map : sections(holder)) {
                for (String key : new java.util.ArrayList<>(map.keySet())) {
                    RubbishEntity entity = map.get(key);
                    if (entity.getStatus() == 1) {
                        for (String path : entity.paths()) {
                            delete(new File(path));
                        }
                        map.remove(key);
                    }
                    done++;
                    callBack.onCleanProcessChange(total == 0 ? 100 : done * 100 / total, key);
                }
            }
            callBack.onCleanFinished();
        }, "tms-clean").start();
        return true;
    }

    public void cancelScan(int type) {
        Thread thread = running.remove(type);
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean changeRuleLanguage(String language, IUpdateCallBack callBack) {
        this.language = language;
        callBack.updateEnd(0);
        return true;
    }

    public void updateRule(IUpdateCallBack callBack) {
        // The rules are built in: there is nothing to download.
        callBack.updateEnd(0);
    }

    public void addUninstallPkg(String packageName) {
        uninstalled.add(packageName);
    }

    public void delUninstallPkg(String packageName) {
        uninstalled.remove(packageName);
    }

    public void onDestroy() {
        for (Integer type : new java.util.ArrayList<>(running.keySet())) {
            cancelScan(type);
        }
    }

    private interface Scan {
        void run(RubbishHolder holder) throws InterruptedException;
    }

    private boolean start(int type, IScanTaskCallBack callBack, Scan scan) {
        if (running.containsKey(type)) {
            return false;
        }
        Thread thread = new Thread(() -> {
            RubbishHolder holder = new RubbishHolder();
            callBack.onScanStarted();
            try {
                scan.run(holder);
                callBack.onScanFinished(holder);
            } catch (InterruptedException e) {
                callBack.onScanCanceled(holder);
            } catch (RuntimeException e) {
                callBack.onScanError(-1, holder);
            } finally {
                running.remove(type);
            }
        }, "tms-scan-" + type);
        running.put(type, thread);
        thread.start();
        return true;
    }

    private void scanSystemRubbish(File dir, Set<String> skipped, RubbishHolder holder, IScanTaskCallBack callBack)
            throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        File[] files = dir.listFiles();
        if (files == null || skipped.contains(dir.getPath())) {
            return;
        }
        callBack.onDirectoryChange(dir.getPath(), 0);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                if (name.equals(".thumbnails")) {
                    addTree(holder.getmSystemRubbishes(), file.getPath(), "Thumbnail cache", true, file, GROUP_CACHE);
                } else if (!(dir.getName().equals("Android") && name.equals("data"))) {
                    scanSystemRubbish(file, skipped, holder, callBack);
                }
            } else if (name.endsWith(".tmp") || name.endsWith(".temp") || name.endsWith(".log")) {
                RubbishEntity entity = entity(holder.getmSystemRubbishes(), file.getPath(), "Temporary file", true, GROUP_CACHE);
                entity.addFile(file);
                callBack.onRubbishFound(entity);
            }
        }
    }

    private void scanAppFolder(File dir, RubbishHolder holder, IScanTaskCallBack callBack) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        callBack.onDirectoryChange(dir.getPath(), 0);
        for (File file : files) {
            if (file.isDirectory()) {
                scanAppFolder(file, holder, callBack);
                continue;
            }
            int group = groupOf(file.getName());
            RubbishEntity entity = entity(holder.getmInstallRubbishes(), dir.getPath() + "#" + group,
                    dir.getName(), group == GROUP_CACHE, group);
            entity.addFile(file);
            callBack.onRubbishFound(entity);
        }
    }

    private void addTree(Map<String, RubbishEntity> map, String key, String description, boolean suggest, File tree, int group) {
        RubbishEntity entity = entity(map, key, description, suggest, group);
        addFiles(entity, tree);
    }

    private static void addFiles(RubbishEntity entity, File file) {
        File[] children = file.listFiles();
        if (children == null) {
            entity.addFile(file);
            return;
        }
        for (File child : children) {
            addFiles(entity, child);
        }
    }

    private static RubbishEntity entity(Map<String, RubbishEntity> map, String key, String description, boolean suggest, int group) {
        RubbishEntity entity = map.get(key);
        if (entity == null) {
            entity = new RubbishEntity(description, suggest ? "Safe to clean" : "Check before cleaning", suggest, group);
            map.put(key, entity);
        }
        return entity;
    }

    private static int groupOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp)$")) return GROUP_PICTURES;
        if (lower.matches(".*\\.(mp4|3gp|mkv|mov|avi|webm)$")) return GROUP_VIDEOS;
        if (lower.matches(".*\\.(opus|amr|mp3|m4a|aac|ogg|wav)$")) return GROUP_AUDIO;
        if (lower.endsWith(".tmp") || lower.endsWith(".log") || lower.startsWith(".")) return GROUP_CACHE;
        return GROUP_FILES;
    }

    private static String appFolderName(String packageName) {
        int dot = packageName.lastIndexOf('.');
        String last = packageName.substring(dot + 1);
        return last.isEmpty() ? packageName : Character.toUpperCase(last.charAt(0)) + last.substring(1);
    }

    private boolean isInstalled(String packageName) {
        if (uninstalled.contains(packageName)) {
            return false;
        }
        Context context = TMSDKContext.getApplicationContext();
        if (context == null) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, RubbishEntity>[] sections(RubbishHolder holder) {
        return new Map[]{holder.getmSystemRubbishes(), holder.getmInstallRubbishes(), holder.getmUnInstallRubbishes()};
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
