/*
 * Drives the sending screen: it turns the user's file selection into a cached file list, brings up
 * a hotspot, and starts a file service once both are ready. onResume runs two paths side by side:
 * a background scan (ScanTask, loadFiles, refresh) and the hotspot start loop. The filesReady and
 * hotspotReady flags, checked by readyCheckRunnable on the main handler, gate startService. After
 * the hotspot reports enabled, a 10 ms poll waits for a local address and service port, with a 2 s
 * fallback that enables the cancel button anyway. Exiting runs StopHotspotTask, which restores the
 * saved access point, then CleanupTask, which deletes the dash folder and finishes the activity.
 */
package com.ixlalor.filemanager.filedash.server;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.filedash.select.SelectFileActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.receiver.BootCompletedReceiver;
import com.ixlalor.filemanager.selection.DirectoryCache;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.share.WifiApManager;
import com.ixlalor.filemanager.share.transfer.CloseEvent;
import com.ixlalor.filemanager.share.transfer.TransferState;
import com.ixlalor.filemanager.share.transfer.TransferStateManager;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.ProgressDialog;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.button.OPButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Nested tasks and receivers are static and reach this activity through a WeakReference, so they
 * do not keep it alive and skip their work once it is gone.
 */
public class SendFileActivity extends BaseFragmentActivity {

    private static final String TAG = "SendFileActivity";

    /**
     * Created in initServices with a listener that calls onHotspotReady; shared with the start and
     * stop tasks.
     */
    private WifiApManager hotspotManager;
    /**
     * Receives sFiles and the body view, and is told the address to show through updateState.
     */
    private SendFileBodyView fileServer;

    private TextView countText;
    private TextView sizeText;
    private OPButton cancelButton;
    private View bodyView;
    private OPButton addButton;

    /**
     * Square thumbnail size in pixels taken from file_icon_size; passed to each ThumbnailSaveTask.
     */
    private Point iconSize;
    /**
     * Read from the mark_flag extra in onCreate; when true, startMarkService asks hotspotManager
     * to save the current access point info.
     */
    private boolean markFlag = false;
    /**
     * Created by StopHotspotTask.onPreExecute and dismissed and nulled by whichever task reaches
     * dismissDialog first.
     */
    private ProgressDialog progressDialog;

    /**
     * Each start cancels the previous task first, so at most one task started here is tracked per
     * field.
     */
    private ThumbnailSaveTask thumbnailTask;
    private ScanTask scanTask;

    private StartHotspotTask startHotspotTask;
    private StopHotspotTask stopHotspotTask;

    /**
     * Count from the last updateHeader call, used to detect that the selection changed size.
     */
    private int fileCount;

    /**
     * Static, so the list outlives a single activity instance; its operations all run once in
     * exitFileDash and the list is then emptied.
     */
    private static List<PathOperation> sFiles = new ArrayList<>();

    /**
     * Both flags are reset at the start of each scan or resume and set by loadFiles and
     * onHotspotReady respectively.
     */
    private boolean filesReady = false;
    private boolean hotspotReady = false;

    private Intent serviceIntent;

    /**
     * All delayed retries below are posted here, so they run on the main thread and can be removed
     * by Runnable identity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final MediaReceiver mediaReceiver = new MediaReceiver(this);

    /**
     * Re-posting this from startHotspot makes the hotspot start repeat every 800 ms until some
     * path removes it.
     */
    private final Runnable hotspotRunnable = this::startHotspot;

    /**
     * Keeps checkHotspotReady polling; each schedule removes any pending copy first so only one
     * poll is queued.
     */
    private final Runnable retryRunnable = this::checkHotspotReady;

    private final WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);

    // The service is started only once both the file list and the hotspot are ready.
    private Runnable readyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Either readiness path may post this; whichever finishes second sees both flags true
            // and starts the service.
            if (filesReady && hotspotReady) {
                startServiceIfFiles();
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the add and cancel buttons use this listener; other ids fall through and do
            // nothing.
            switch (v.getId()) {
                case R.id.dash_add:
                    openSelectFile();
                    break;
                case R.id.dash_cancel:
                    showExitDialog(SendFileActivity.this);
                    break;
            }
        }
    };

    /**
     * Fallback posted 2000 ms after the hotspot is enabled: if polling has not yet found an
     * address, it stops polling and the hotspot loop and enables cancel with the cached hotspot
     * IP.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(retryRunnable);
            handler.removeCallbacks(hotspotRunnable);
            cancelButton.setAlpha(1.0f);
            cancelButton.setOnClickListener(clickListener);
            fileServer.updateState(HotspotAddressUtils.getHotspotIp(SendFileActivity.this));
        }
    };

    private void showExitDialog(Context context) {
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(R.string.exit_filedash_service);
        // The positive button is labelled cancel and only closes the dialog; exiting is on the
        // negative button.
        builder.setPositiveButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(R.string.exit_filedash_ok, (dialog, which) -> {
            dialog.dismiss();
            exitFileDash();
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Walks the folder recursively and returns only regular files, flattening subfolders; a folder
     * whose listFiles returns null adds nothing.
     */
    private List<File> collectFiles(File folder) {
        File[] dirFiles = folder.listFiles();
        List<File> files = new ArrayList<>();
        if (dirFiles != null) {
            for (File file : dirFiles) {
                if (file.isFile() && file.exists()) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    files.addAll(collectFiles(file));
                }
            }
        }
        return files;
    }

    /**
     * On an exception while reading the extras the flag keeps its previous value, which is false
     * for a new activity.
     */
    private void readMarkFlag(Intent intent) {
        try {
            markFlag = intent.getBooleanExtra("mark_flag", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the byte lengths of the cached files and picks the header message from the current
     * transfer state; the counts are passed twice to getQuantityString, once to choose the plural
     * form and once as the format argument.
     */
    private void updateHeader() {
        TransferState state = TransferStateManager.getInstance(this).getState();
        long totalSize = 0;
        for (File file : DirectoryCache.getInstance().getDirectories()) {
            totalSize += file.length();
        }

        // A changed file count resets the state unless a transfer is running.
        if (fileCount != DirectoryCache.getInstance().getDirectories().size()
                && state != TransferState.TRANSMISSION) {
            state = TransferState.IDLE;
            TransferStateManager.getInstance(this).setState(state);
        }
        Logger.logDebugTagged(TAG, "bindHeader -> mState = " + state);
        // Updated after the comparison above, so the next call compares against this count.
        fileCount = DirectoryCache.getInstance().getDirectories().size();

        String size = String.format(getString(R.string.sendfile_size_toast),
                StorageUtil.formatFileSize(this, totalSize));
        String count;
        if (state == TransferState.TRANSMISSION) {
            count = getResources().getQuantityString(R.plurals.file_dash_connected_tips,
                    fileCount, fileCount);
        } else if (state == TransferState.COMPLETED) {
            count = getResources().getQuantityString(R.plurals.file_dash_completed_tips,
                    fileCount, fileCount);
        } else if (state == TransferState.FAILURE) {
            // The failure message does not show the count.
            count = getString(R.string.file_dash_exception_tips);
        } else {
            count = getResources().getQuantityString(
                    R.plurals.sendfile_count_toast, fileCount, fileCount);
        }

        countText.setText(count);
        sizeText.setText(size);
    }

    /**
     * Both cancel helpers do nothing when no task has been started yet.
     */
    private void cancelScan() {
        if (scanTask != null) {
            scanTask.cancelTask();
        }
    }

    private void cancelThumbnailTask() {
        if (thumbnailTask != null) {
            thumbnailTask.cancelTask();
        }
    }

    private void startCleanup() {
        new CleanupTask(this).executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    // Polls every 10 ms until an address is available and the service port is set.
    private void checkHotspotReady() {
        // Success needs both a non-null local IP and a port other than -1; for example, if the IP
        // appears after 30 ms, about three reposts run before the UI is enabled.
        String ip = ShareNetworkUtils.getLocalIpAddress();
        if (ip != null && OPFileService.dnsPort != -1) {
            // Once ready, the hotspot restart loop and the 2 s fallback are no longer needed and
            // are removed.
            handler.removeCallbacks(hotspotRunnable);
            handler.removeCallbacks(resetRunnable);
            cancelButton.setAlpha(1.0f);
            cancelButton.setOnClickListener(clickListener);
            fileServer.updateState(ip);
            TransferStateManager.getInstance(this).resetState();
        } else {
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 10);
        }
    }

    /**
     * The buttons are disabled first so the exit cannot be started twice while the stop and
     * cleanup tasks run.
     */
    private void exitFileDash() {
        cancelButton.setAlpha(0.5f);
        cancelButton.setOnClickListener(null);
        addButton.setOnClickListener(null);
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        // Unregistering here stops a later Wi-Fi enabled broadcast from restarting the hotspot
        // during shutdown.
        unregisterWifiReceiver();
        DirectoryCache.getInstance().clear();
        SharePreferenceUtil.clearFdFiles(this);
        HotspotAddressUtils.resetCachedAddress();

        // Each queued operation in the shared list runs once, and the list is emptied so a later
        // instance does not run them again.
        for (PathOperation file : sFiles) {
            file.execute();
        }
        sFiles.clear();

        handler.removeCallbacks(hotspotRunnable);
        // Starts the chain StopHotspotTask then CleanupTask, which ends with finish().
        startStopTask();
    }

    /**
     * Runs on the ScanTask background thread: it converts the selection to absolute paths, clears
     * the selection, stores the paths, then rebuilds the cache from everything the stored list
     * returns.
     */
    private void loadFiles() {
        List<String> paths = new ArrayList<>();
        for (File file : collectSelectedFiles()) {
            paths.add(file.getAbsolutePath());
        }
        // Clearing the selection means a later scan adds no new paths unless the user selects
        // again.
        FileSelectionSet.getInstance().clear();
        SharePreferenceUtil.addFdFiles(paths, this);
        for (String path : SharePreferenceUtil.getFdFiles(this)) {
            DirectoryCache.getInstance().add(new File(path));
        }
        // getDirectories hands out a copy: the files still there are put back in place of the cache.
        List<File> kept = DirectoryCache.getInstance().getDirectories();
        // Paths whose file no longer exists, for example on an unmounted card, are dropped here.
        Iterator<File> iterator = kept.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (!file.exists()) {
                iterator.remove();
            }
        }
        DirectoryCache.getInstance().clear();
        for (File file : kept) {
            DirectoryCache.getInstance().add(file);
        }
        // Posting through the main handler keeps the readiness check on the main thread even
        // though this method runs in the background.
        filesReady = true;
        handler.removeCallbacks(readyCheckRunnable);
        handler.post(readyCheckRunnable);
    }

    /**
     * Must run before findViews, because findViews binds the body view into fileServer created
     * here.
     */
    private void initServices() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        }
        hotspotManager = new WifiApManager(this, new HotspotStateListener(this));
        fileServer = new SendFileBodyView(this, sFiles);
        int size = getResources().getDimensionPixelSize(R.dimen.file_icon_size);
        iconSize = new Point(size, size);
    }

    private void findViews() {
        countText = (TextView) findViewById(R.id.count_toast);
        sizeText = (TextView) findViewById(R.id.size_toast);
        cancelButton = (OPButton) findViewById(R.id.dash_cancel);
        bodyView = findViewById(R.id.sendfile_body);
        addButton = (OPButton) findViewById(R.id.dash_add);
        // Cancel starts dimmed and without a listener; checkHotspotReady or resetRunnable enables
        // it once an address is known.
        cancelButton.setAlpha(0.5f);
        fileServer.bindViews(bodyView);
    }

    private void startMarkService() {
        Log.d(TAG, "markService mMark = " + markFlag);
        if (markFlag) {
            hotspotManager.saveApInfo(this);
        }
    }

    /**
     * Called through HotspotStateListener when the access point is enabled; it marks readiness,
     * starts the 10 ms address poll and schedules the 2000 ms fallback.
     */
    private void onHotspotReady() {
        hotspotReady = true;
        handler.removeCallbacks(readyCheckRunnable);
        handler.post(readyCheckRunnable);
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, 10);
        handler.postDelayed(resetRunnable, 2000);
    }

    /**
     * A selected directory adds all files beneath it, and a selected file is kept only if it still
     * exists; a selection of one folder with two files and one missing file gives two entries.
     */
    private List<File> collectSelectedFiles() {
        List<File> files = new ArrayList<>();
        for (FileItem item : FileSelectionSet.getInstance().getList()) {
            File file = new File(item.path);
            if (file.isDirectory()) {
                files.addAll(collectFiles(file));
            } else {
                File f = new File(item.path);
                if (f.exists()) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only the Wi-Fi enabled state matters to WifiStateReceiver, which restarts the hotspot
        // then.
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * Must follow findViews, since addButton is set there.
     */
    private void setupUi() {
        hotspotManager.registerApStateReceiver();
        addButton.setOnClickListener(clickListener);
        registerMediaReceiver();
        registerWifiReceiver();
    }

    private void startScan() {
        cancelScan();
        scanTask = new ScanTask(this);
        scanTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startThumbnailTask() {
        cancelThumbnailTask();
        thumbnailTask = new ThumbnailSaveTask(this, iconSize);
        thumbnailTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void openSelectFile() {
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startServiceIfFiles() {
        // With an empty cache no service is started and serviceIntent keeps its previous value.
        if (DirectoryCache.getInstance().getDirectories().size() <= 0) {
            return;
        }
        serviceIntent = new Intent(this, OPFileService.class);
        startService(serviceIntent);
    }

    private void startHotspot() {
        // Posting before launching the task means another attempt follows 800 ms later unless
        // checkHotspotReady, resetRunnable, exitFileDash or onDestroy removes it.
        handler.removeCallbacks(hotspotRunnable);
        handler.postDelayed(hotspotRunnable, 800);
        startHotspotTask = new StartHotspotTask(this, hotspotManager);
        startHotspotTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void startStopTask() {
        // A stop task that is still running is cancelled, which also dismisses its dialog through
        // onCancelled, before a new one is started.
        if (stopHotspotTask != null) {
            stopHotspotTask.cancel(true);
            stopHotspotTask = null;
        }
        stopHotspotTask = new StopHotspotTask(this, hotspotManager);
        // Uses AsyncTask.execute, the serial executor, unlike the other tasks that use the shared
        // defaultExecutor.
        stopHotspotTask.execute();
    }

    private void unregisterWifiReceiver() {
        // exitFileDash and onDestroy both unregister; unregistering a receiver that is not
        // registered throws, so the second call is caught and ignored.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception ignored) {
        }
    }

    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("filemanager.update.notification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs on the main thread after a scan, refreshing the header, notifying local listeners and
     * regenerating thumbnails for the new list.
     */
    private void refresh() {
        updateHeader();
        sendUpdateBroadcast();
        startThumbnailTask();
    }

    public void registerMediaReceiver() {
        // Only mounted and unmounted broadcasts trigger work in MediaReceiver; the other actions
        // are received and ignored.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.setPriority(1000);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Media broadcasts carry file URIs, and a filter with these actions but without the file
        // scheme would not match them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first; unlike exitFileDash this does not stop the service
        // or the hotspot.
        super.onBackPressed();
        Toast.makeText(this, getString(R.string.file_dash_running),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_sendfile_activity);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        // The order below matters: services are created, then views are bound, then listeners and
        // receivers that rely on both are registered.
        if (getIntent() != null) {
            readMarkFlag(getIntent());
        }
        initServices();
        findViews();
        setupUi();
        startMarkService();
        // Registering last means CloseEvent messages are handled only after the views and managers
        // exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // readyCheckRunnable is not removed here, so a pending readiness check may still run after
        // this point.
        handler.removeCallbacks(retryRunnable);
        handler.removeCallbacks(hotspotRunnable);
        handler.removeCallbacks(resetRunnable);
        // The service intent is not stopped here, so leaving without the exit dialog leaves any
        // started service running.
        hotspotManager.unregisterApStateReceiver();
        cancelThumbnailTask();
        unregisterReceiver(mediaReceiver);
        unregisterWifiReceiver();
        if (startHotspotTask != null) {
            startHotspotTask.cancel(true);
            startHotspotTask = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseEvent event) {
        // Type 0 refreshes the header and notifies listeners; type 1 runs the full exit; other
        // types are ignored.
        if (event.type == 0) {
            updateHeader();
            sendUpdateBroadcast();
        } else if (event.type == 1) {
            exitFileDash();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent, for example returning from SelectFileActivity, restarts the hotspot loop;
        // the file rescan comes from onResume.
        startHotspot();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the flag keeps the service from starting until the hotspot reports enabled
        // again.
        hotspotReady = false;
        startScan();
        startHotspot();
    }

    private final static class HotspotStateListener implements WifiApManager.TetheringListener {
        private final WeakReference<SendFileActivity> activityRef;

        HotspotStateListener(SendFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onApEnabled() {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHotspotReady();
            }
        }
    }

    /**
     * The background step rebuilds the cache; onPostExecute then refreshes the UI on the main
     * thread.
     */
    private final static class ScanTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SendFileActivity> activityRef;
        private final CancellationSignal cancelSignal;

        public ScanTask(SendFileActivity activity) {
            activityRef = new WeakReference<>(activity);
            cancelSignal = new CancellationSignal();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                // Cleared before loading so a readiness check that runs during the load sees the
                // files as not ready.
                activity.filesReady = false;
                activity.loadFiles();
            }
            return null;
        }

        public void cancelTask() {
            // Signals the CancellationSignal and interrupts the task; loadFiles does not check
            // either, so an interrupted load may still finish.
            cancelSignal.cancel();
            cancel(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                activity.refresh();
            }
        }
    }

    /**
     * Runs in order: show a blocking progress dialog, stop tethering, restore the saved access
     * point, clear the saved state, then hand off to CleanupTask, which closes the dialog.
     */
    private final static class StopHotspotTask extends AsyncTask<Void, Void, Void> {
        private final WifiApManager hotspotManager;
        private final WeakReference<SendFileActivity> activityRef;

        public StopHotspotTask(SendFileActivity activity, WifiApManager wifiApManager) {
            hotspotManager = wifiApManager;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Skips the dismiss when the activity is gone or finishing, or the dialog is already gone.
         */
        private void dismissDialog() {
            SendFileActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.progressDialog == null) {
                return;
            }
            try {
                activity.progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.progressDialog = null;
        }

        /**
         * Starts the access point when it is off or when isNameChanged forces it; an empty
         * password is passed as null.
         */
        private void startHotspotAdvertising(String name, String password, boolean isNameChanged) {
            if (!hotspotManager.isWifiApEnabled() || isNameChanged) {
                if (TextUtils.isEmpty(password)) {
                    hotspotManager.configAndStartWifiAp(name, null, false);
                } else {
                    hotspotManager.configAndStartWifiAp(name, password, false);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            hotspotManager.stopTethering();
            try {
                // The 2000 ms pause gives the tethering stop time to take effect before the
                // previous access point is reconfigured.
                Thread.sleep(2000);
            } catch (Exception e) {
                Log.d(TAG, "doInBackground sleep e1 = " + e);
            }
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                // Restore the access point that was configured before File Dash took over.
                String name = SharePreferenceUtil.getServerApName(activity);
                String password = SharePreferenceUtil.getServerApPassword(activity);
                Log.d(TAG, "doInBackground apName = " + name);
                if (!TextUtils.isEmpty(name)) {
                    // The first call always reconfigures; after 3000 ms the second call starts the
                    // access point only if it is not already enabled.
                    startHotspotAdvertising(name, password, true);
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        Log.d(TAG, "doInBackground sleep e2 = " + e);
                    }
                    startHotspotAdvertising(name, password, false);
                }
                // After this the access point is no longer marked as opened by this screen and the
                // boot receiver is disabled, undoing what StartHotspotTask set.
                SharePreferenceUtil.clearServerWifiInfo(activity);
                SharePreferenceUtil.setApOpenedByFileDash(activity, false);
                BootCompletedReceiver.setReceiverEnabled(activity, false);
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            dismissDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                // The dialog stays up here; CleanupTask dismisses it when deletion ends.
                activity.startCleanup();
            }
        }

        @Override
        protected void onPreExecute() {
            SendFileActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressDialog = new ProgressDialog(activity);
            // Style 0 with indeterminate false; the dialog cannot be dismissed by touch or back
            // until a task closes it.
            activity.progressDialog.setProgressStyle(0);
            activity.progressDialog.setMessage(activity.getText(R.string.waiting_exit_filedash));
            activity.progressDialog.setCanceledOnTouchOutside(false);
            activity.progressDialog.setIndeterminate(false);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
    }

    /**
     * Uses the stored name suffix, for example draws of 0.47 and 0.71 give the digits 4 and 7 and
     * the access point name FD-47.
     */
    private final static class StartHotspotTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SendFileActivity> activityRef;
        private final WifiApManager hotspotManager;

        public StartHotspotTask(SendFileActivity activity, WifiApManager wifiApManager) {
            activityRef = new WeakReference<>(activity);
            hotspotManager = wifiApManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                // A two-digit suffix is generated once and kept for later runs.
                String name = SharePreferenceUtil.getApName(activity);
                if (TextUtils.isEmpty(name)) {
                    name = "" + (int) (Math.random() * 10) + (int) (Math.random() * 10);
                    SharePreferenceUtil.setApName(activity, name);
                }
                String fullName = "FD-" + name;
                // Marking the access point as opened here and enabling the boot receiver is undone
                // later by StopHotspotTask.
                SharePreferenceUtil.setApOpenedByFileDash(activity, true);
                BootCompletedReceiver.setReceiverEnabled(activity, true);
                // This task does not report back; the hotspot manager's listener calls
                // onHotspotReady when the access point comes up.
                hotspotManager.startWifiAp(fullName, HotspotAddressUtils.NO_VALUE);
            }
            return null;
        }
    }

    /**
     * Deletes the dash storage folder if present, then dismisses the progress dialog and finishes
     * the activity; cancellation only dismisses the dialog.
     */
    private final static class CleanupTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SendFileActivity> activityRef;

        public CleanupTask(SendFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void dismissDialog() {
            SendFileActivity activity = activityRef.get();
            if (activity != null && activity.progressDialog != null) {
                try {
                    activity.progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                activity.progressDialog = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                // A missing folder is skipped and the activity still finishes in onPostExecute.
                File file = new File(StorageUtil.dashDir);
                if (file.exists()) {
                    FileOperations.deleteFile(activity, file.getAbsolutePath(), null, null, null);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            dismissDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissDialog();
            SendFileActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private final static class WifiStateReceiver extends BroadcastReceiver {
        private final WeakReference<SendFileActivity> activityRef;

        public WifiStateReceiver(SendFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields 0, which is not WIFI_STATE_ENABLED, so the broadcast is
            // ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            SendFileActivity activity = activityRef.get();
            if (state == WifiManager.WIFI_STATE_ENABLED && activity != null) {
                // Wi-Fi coming on can turn the access point off, so the hotspot start loop is run
                // again.
                activity.startHotspot();
            }
        }
    }

    private final static class MediaReceiver extends BroadcastReceiver {
        private final WeakReference<SendFileActivity> activityRef;

        public MediaReceiver(SendFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A mount or unmount can add or remove selected files, so the cache is rebuilt by a
            // new scan.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                SendFileActivity activity = activityRef.get();
                if (activity != null) {
                    activity.startScan();
                }
            }
        }
    }
}
