/*
 * Process-wide registry of receive tasks. It starts each download through one DownloadClient and
 * keeps a byte total that gates progress notifications. When every task is completed or paused, it
 * reports to a listener, to the notifier and to the sending device. Tasks sit in a
 * CopyOnWriteArrayList, so OkHttp callback threads and UI readers can iterate without locking, and
 * DownloadNotifier reads that same list directly. The canceled flag, set by cancelDownloads and
 * cleared by addTask, chooses which status path is sent to the sender.
 */
package com.ixlalor.filemanager.share.download;

import com.ixlalor.filemanager.filedash.client.DownloadItem;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.GestureBarApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class DownloadCenter {
    private static final String TAG = "DownloadCenter";
    private static final Object staticLock = new Object();
    private static final Object listLock = new Object();
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed object.
     */
    private static volatile DownloadCenter instance;
    private final DownloadClient client = new DownloadClient();
    /**
     * Package-private so DownloadNotifier can share this exact list.
     */
    CopyOnWriteArrayList<DownloadItem> tasks = new CopyOnWriteArrayList<>();
    private DownloadListener listener;
    private DownloadNotifier notifier;
    /**
     * Sum of fileSize of added tasks, not bytes received; here it only decides whether
     * notifyProgress shows anything.
     */
    private AtomicLong totalDownloaded = new AtomicLong(0);
    private boolean canceled = false;

    private DownloadCenter() {
    }

    public static int countCompleted(List<DownloadItem> tasks) {
        int result = 0;
        for (DownloadItem downloadItem : tasks) {
            if (downloadItem.completed) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * A non-null listener replaces the current one, while null keeps it; the no-argument overload
     * relies on that.
     */
    public static DownloadCenter getInstance(DownloadListener listener) {
        if (instance == null) {
            synchronized (DownloadCenter.class) {
                if (instance == null) {
                    instance = new DownloadCenter();
                }
            }
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    public static DownloadCenter getInstance() {
        return getInstance(null);
    }

    /**
     * Serialised on staticLock so callbacks that finish at the same moment do not run
     * finishIfAllDone in parallel.
     */
    static void tryFinish() {
        synchronized (staticLock) {
            if (instance != null) {
                instance.finishIfAllDone();
            }
        }
    }

    private void finishIfAllDone() {
        if (isAllFinished()) {
            if (notifier != null) {
                notifier.showCompleted();
            }
            if (listener != null) {
                listener.onAllFinished();
            }
            notifyServer();
        }
    }

    /**
     * Sends a GET with header protocol v1 to port 5678 on the Wi-Fi address: /client/canceled/
     * after a cancel, /client/download/ otherwise. It runs on its own thread because it is network
     * I/O, and failures are only logged.
     */
    private void notifyServer() {
        Logger.logDebugTagged(TAG, "notifyServer -> isCanceled = " + canceled);
        String baseURL;
        baseURL = "http://" + HotspotAddressUtils.getWifiIpAddress(GestureBarApplication
                .getAppContext()) + ":5678";
        final String notifyStatusURL =
                baseURL + (canceled ? "/client/canceled/" : "/client/download/");

        new Thread(() -> {
            try {
                org.jsoup.Connection request = org.jsoup.Jsoup.connect(notifyStatusURL);
                request.header("protocol", "v1");
                request.get();
            } catch (IOException e) {
                Logger.logErrorTagged(TAG, "notifyServer -> e: " + e.toString());
            }
        }).start();
    }

    /**
     * Paused tasks count as unfinished here, unlike in isAllFinished. For example, 3 tasks with 1
     * completed and 1 paused gives 2.
     */
    public int getUnfinishedCount() {
        return tasks.size() - countCompleted(tasks);
    }

    public void addDownloaded(long update) {
        totalDownloaded.addAndGet(update);
        notifyProgress();
    }

    public void setNotifier(DownloadNotifier notifier) {
        this.notifier = notifier;
        notifyProgress();
    }

    /**
     * Cancels every queued and running call. With clearAll, the list and byte total are reset;
     * otherwise the tasks stay and tryFinish may announce completion. onCancelled reaches the
     * listener in both cases.
     */
    public void cancelDownloads(boolean clearAll) {
        canceled = true;
        client.cancelAll();
        if (clearAll) {
            tasks.clear();
            totalDownloaded.set(0);
        } else {
            tryFinish();
        }
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Relies on DownloadItem equality. A new item is added, counted and started under listLock,
     * with the check repeated inside the lock so two threads cannot both add it. An equal item
     * replaces the stored one and restarts only if the stored one is paused; every other case
     * returns false.
     */
    public boolean addTask(DownloadItem task) {
        canceled = false;
        if (!tasks.contains(task)) {
            synchronized (listLock) {
                if (!tasks.contains(task)) {
                    tasks.add(task);
                    addDownloaded(task.fileSize);
                    client.startDownload(task);
                    return true;
                }
            }
        } else {
            int index = tasks.indexOf(task);
            if (index != -1) {
                DownloadItem taskInList = tasks.get(index);
                if (taskInList.state == DownloadItem.DownloadState.PAUSE) {
                    tasks.set(index, task);
                    client.startDownload(task);
                    return true;
                }
            }
        }
        return false;
    }

    public List<DownloadItem> getTasks() {
        // Copies into a new array, so the returned list is a snapshot that later task changes do
        // not affect.
        return Arrays.asList(tasks.toArray(new DownloadItem[tasks.size()]));
    }

    /**
     * The listener is cleared first, so this cancel does not call back into it.
     */
    public void resetDownloads(boolean clearAll) {
        listener = null;
        cancelDownloads(clearAll);
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public boolean hasPausedTask() {
        for (DownloadItem downloadItem : tasks) {
            if (downloadItem.state == DownloadItem.DownloadState.PAUSE) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty task list counts as finished.
     */
    public boolean isAllFinished() {
        for (DownloadItem downloadItem : tasks) {
            if (!downloadItem.completed && !downloadItem.paused) {
                return false;
            }
        }
        return true;
    }

    public void notifyProgress() {
        // Nothing is shown until at least one task with a non-zero size has been added.
        if (notifier != null && totalDownloaded.get() > 0) {
            notifier.showProgress();
        }
    }

    public interface DownloadListener {
        void onAllFinished();

        void onCancelled();
    }
}
