/*
 * Shows the files a peer device offers over its Wi-Fi hotspot, downloads them through
 * DownloadCenter, and drives the UI from a three-state machine (Downloading, Stop, Complete).
 * onCreateView binds views, builds the adapter, registers the notification and Wi-Fi receivers and
 * starts the first query. Each QueryDownloadInfoTask scrapes the peer's HTTP listing in the
 * background and hands the items to showDownloads, which queues the tasks, refreshes the UI and
 * schedules the next query five seconds later. Wi-Fi loss or a shrinking listing moves to Stop and
 * ends polling. finishReceive tears down downloads, restores Wi-Fi and mobile data, and finishes
 * the host activity.
 */
package com.ixlalor.filemanager.filedash.client;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.download.DownloadCenter;
import com.ixlalor.filemanager.share.download.DownloadNotifier;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.FileOpener;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.button.OPButton;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * DownloadCenter reports completion and cancellation through onAllFinished and onCancelled; both
 * post to handler, so the UI work runs on the handler's thread.
 */
public class ReceiveFileDownloadFragment extends Fragment implements DownloadCenter.DownloadListener {

    private ListView downloadList;
    private OPButton cancelButton;
    private ProgressBar loadingBar;
    private ViewGroup contentView;

    /**
     * Set to Downloading in the constructor; showDownloads, markStopped and refreshUi are the only
     * places that change it.
     */
    private DownloadState state;
    private DownloadCenter downloadManager;
    private DownloadItemAdapter adapter;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;

    private TextView countToast;
    private TextView sizeToast;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; it carries polling, delayed finishing and the listener callbacks.
     */
    private Handler handler = new Handler();
    /**
     * At most one query is tracked: startQuery, finishReceive and onDestroyView all cancel and
     * clear the previous one.
     */
    private QueryDownloadInfoTask queryTask = null;
    private Context context;
    /**
     * Supplied with the two system managers through setManagers; without it, the retry button in
     * the Stop state does nothing.
     */
    private RetryListener listener;

    /**
     * Both receivers hold only a weak reference to this fragment and are registered in
     * setupListeners and unregistered in onDestroyView.
     */
    private final NotificationClickReceiver notificationReceiver =
            new NotificationClickReceiver(this);
    private final WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);

    /**
     * One step of the polling loop: a new query runs, its result reaches showDownloads, which
     * posts this runnable again after 5000 ms unless the state is Stop.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            startQuery();
        }
    };

    public ReceiveFileDownloadFragment() {
        state = DownloadState.Downloading;
    }

    private void bindViews(View view) {
        countToast = (TextView) view.findViewById(R.id.count_toast);
        sizeToast = (TextView) view.findViewById(R.id.size_toast);
        downloadList = (ListView) view.findViewById(R.id.download_list);
        cancelButton = (OPButton) view.findViewById(R.id.dash_cancel);
        loadingBar = (ProgressBar) view.findViewById(R.id.download_loading);
        contentView = (ViewGroup) view.findViewById(R.id.download_content);
    }

    public static String encodeDownloadUrl(String url) {
        String[] pathList = url.split("/");
        for (int i = 1; i < pathList.length; ++i) {
            try {
                pathList[i] = URLEncoder.encode(pathList[i], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            pathList[0] += "/" + pathList[i];
        }
        // Spaces become %20 and encoded colons are restored
        pathList[0] = pathList[0].replaceAll("\\+", "%20");
        // A literal "+" in a name was already encoded as "%2B", so only encoder-produced spaces
        // become "%20"; every colon, including one in a file name, ends up unencoded.
        pathList[0] = pathList[0].replaceAll("%3A", ":");
        return pathList[0];
    }

    /**
     * The peer's listing page; getServerUrl is the same host and port without the path, used as
     * the prefix for each link.
     */
    private static String getClientUrl(Context context) {
        return "http://" + HotspotAddressUtils.getWifiIpAddress(context) + ":5678/client";
    }

    private static String getServerUrl(Context context) {
        return "http://" + HotspotAddressUtils.getWifiIpAddress(context) + ":5678";
    }

    /**
     * The size line always sums every item, finished or not. In Stop, the count line shows how
     * many items are unfinished, using the stop plural. Otherwise it shows the total count.
     * refreshUi may then overwrite the count and button text for the Complete state.
     */
    private void updateToasts(List<DownloadItem> items) {
        long fileSize = 0;
        for (DownloadItem item : items)
            fileSize += item.fileSize;
        int unfinished = 0;
        for (DownloadItem item : items) {
            if (!item.completed) {
                ++unfinished;
            }
        }
        String countText = getContext().getResources().getQuantityString(
                R.plurals.receiverfile_stop_toast,
                unfinished, unfinished);
        if (state != DownloadState.Stop) {
            countText = getContext().getResources().getQuantityString(
                    R.plurals.receiverfile_count_toast,
                    items.size(), items.size());
        }
        String sizeText = String.format(
                getString(R.string.sendfile_size_toast),
                StorageUtil.formatFileSize(context, fileSize)
        );
        countToast.setText(countText);
        sizeToast.setText(sizeText);
        cancelButton.setText(state == DownloadState.Stop ?
                R.string.retry_connect : R.string.sendfile_cancel);
    }

    /**
     * Only the positive button ends the session; cancel and back just close the dialog.
     */
    private void showExitDialog(Context context) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.exit_receiver_service);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishReceive();
                    }
                });
        builder.setCancelable(true);
        builder.create().show();
    }

    private void setupAdapter() {
        // The shared DownloadCenter is obtained with this fragment passed in and given the
        // notifier before the adapter exists, so refreshUi must not run before this method.
        downloadManager = DownloadCenter.getInstance(this);
        downloadManager.setNotifier(DownloadNotifier.getInstance(getActivity()));
        adapter = new DownloadItemAdapter(getActivity());
        downloadList.setAdapter(adapter);
    }

    /**
     * Cancelling first keeps two fetches from racing to call showDownloads with different results.
     */
    private void startQuery() {
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }

        queryTask = new QueryDownloadInfoTask(this);
        queryTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text set in updateToasts and refreshUi matches these branches: cancel
                // asks to exit, view files opens the file browser, retry delegates to the
                // listener.
                if (state == DownloadState.Downloading) {
                    showExitDialog(context);
                } else if (state == DownloadState.Complete) {
                    // Opens ClassificationActivity on top of a cleared stack with extra "flag" set
                    // to 6. finishReceive runs 200 ms later through the handler, not straight
                    // after startActivity.
                    Intent intent = new Intent(context, ClassificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("flag", 6);
                    context.startActivity(intent);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishReceive();
                        }
                    }, 200);
                } else if (state == DownloadState.Stop && listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    private void setupItemClick() {
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadItem item = (DownloadItem) parent.getAdapter().getItem(position);
                // Only finished items with a saved path open; a path FileOperations cannot turn
                // into an item is silently ignored.
                if (item.completed && !TextUtils.isEmpty(item.savePath)) {
                    FileItem fileItem = FileOperations.createItemFromPath(item.savePath);
                    if (fileItem != null) {
                        FileOpener.openFile(context, fileItem);
                    }
                }
            }
        });
    }

    /**
     * Each receiver registered here must be unregistered in onDestroyView, which unregisters both
     * unconditionally.
     */
    private void setupListeners() {
        setupCancelButton();
        registerNotificationReceiver();
        setupItemClick();
        registerWifiReceiver();
    }

    private void registerNotificationReceiver() {
        // Listens for a custom action string; NotificationClickReceiver checks the same string
        // again before acting.
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED");
        context.registerReceiver(notificationReceiver, filter);
    }

    public void setManagers(WifiManager wifiManager,
                            TelephonyManager telephonyManager,
                            RetryListener listener) {
        this.wifiManager = wifiManager;
        this.listener = listener;
        this.telephonyManager = telephonyManager;
    }

    /**
     * Stop is entered once. From Complete it only flips the state, keeping finished downloads and
     * the current UI. From Downloading it resets DownloadCenter with false, cancels the next poll
     * and redraws, so the button offers a retry.
     */
    private void markStopped() {
        if (state == DownloadState.Stop)
            return;
        if (state == DownloadState.Complete) {
            state = DownloadState.Stop;
            return;
        }
        state = DownloadState.Stop;

        downloadManager.resetDownloads(false);
        handler.removeCallbacks(refreshRunnable);

        refreshUi();
    }

    private void unregisterWifiReceiver() {
        context.unregisterReceiver(wifiReceiver);
    }

    private void showContent() {
        loadingBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Triggers Stop when the result is null, because every fetch attempt failed. It also triggers
     * Stop when the listing has fewer entries than the tasks already known. For example, 4 known
     * tasks and 3 listed items means Stop. With no known tasks, any list, even an empty one, is
     * accepted.
     */
    public void showDownloads(List<DownloadItem> result) {
        int oldSize = downloadManager.getTaskCount();
        if (result == null || (oldSize != 0 && result.size() < oldSize)) {
            Logger.logErrorText("result == null?" + (result == null));
            markStopped();
            return;
        }

        // The do-while(false) lets a Stop state break out, which skips both the UI refresh and the
        // rescheduling, so polling ends until a retry.
        do {
            if (state == DownloadState.Stop)
                break;

            List<DownloadItem> list = downloadManager.getTasks();
            boolean same = list.containsAll(result);
            // Every result item is passed to addTask again when the listing holds something not
            // already in the task list, or when any task is paused. Mobile data is switched off
            // first so downloads go over Wi-Fi.
            if (!same || downloadManager.hasPausedTask()) {
                state = DownloadState.Downloading;
                disableMobileData();
                for (DownloadItem item : result)
                    downloadManager.addTask(item);
            }

            refreshUi();

            // Removing before posting keeps at most one poll pending even if showDownloads is
            // reached twice.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 5000);
        } while (false);
    }

    @Override
    public void onAllFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time the posted runnable runs; getContext()
                // returning null skips the UI work.
                if (getContext() != null)
                    refreshUi();
            }
        });
    }

    @Override
    public void onCancelled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    finishReceive();
                }
            }
        });
    }

    /**
     * The pending query and poll are stopped before the reset, so a late result cannot re-add
     * tasks. Reconnecting Wi-Fi and restoring mobile data both run before the host is finished.
     * The host context must be an Activity for the final cast.
     */
    protected void finishReceive() {
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }

        handler.removeCallbacks(refreshRunnable);
        downloadManager.resetDownloads(true);
        reconnectWifi();
        updateMobileData();

        ((Activity) context).finish();
    }

    /**
     * Only turns data off when the saved preference says it is on; updateMobileData later puts it
     * back to that preference.
     */
    private void disableMobileData() {
        if (SharePreferenceUtil.isPhoneDataEnabled(getActivity())) {
            HiddenApiCompat.setMobileDataEnabled(telephonyManager, false);
        }
    }

    /**
     * Complete is reached only when DownloadCenter reports all tasks finished and the state is not
     * Stop. It then overrides the texts written by updateToasts a line earlier and restores mobile
     * data. The adapter gets the task list last, on every call.
     */
    public void refreshUi() {
        if (getContext() == null) {
            return;
        }

        // show content
        showContent();

        List<DownloadItem> items = downloadManager.getTasks();
        boolean completed = downloadManager.isAllFinished();

        updateToasts(items);

        do {
            if (completed && state != DownloadState.Stop) {
                state = DownloadState.Complete;
                cancelButton.setText(R.string.view_files);
                int count = items.size();
                String countText = getContext().getResources().getQuantityString(
                    R.plurals.receiverfile_finish_toast,
                    count, count);
                countToast.setText(countText);
                updateMobileData();
            }
        } while (false);

        adapter.setItems(items);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, then fully wired and the first query started before the view
        // is returned.
        View view = inflater.inflate(R.layout.la_receivefile_download_fragment, null);
        bindViews(view);
        setupAdapter();
        setupListeners();
        startQuery();
        return view;
    }

    /**
     * Stops the query and the poll so neither reaches showDownloads after the views are gone.
     */
    @Override
    public void onDestroyView() {
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }
        handler.removeCallbacks(refreshRunnable);
        context.unregisterReceiver(notificationReceiver);
        unregisterWifiReceiver();
        super.onDestroyView();
    }

    public interface RetryListener {
        void onRetry();
    }

    public enum DownloadState {
        Downloading,
        Stop,
        Complete
    }

    /**
     * On a notification click, brings ReceiveFileActivity forward as a new task with extra
     * "download" set to true, but only while the fragment is still reachable.
     */
    private class NotificationClickReceiver extends BroadcastReceiver {

        private final WeakReference<ReceiveFileDownloadFragment> fragmentRef;

        public NotificationClickReceiver(ReceiveFileDownloadFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ReceiveFileDownloadFragment fragment = fragmentRef.get();
            if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(intent.getAction())
                    && fragment != null) {
                intent = new Intent(context, ReceiveFileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("download", true);
                fragment.getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Results are delivered only through onPostExecute, which AsyncTask skips once the task is
     * cancelled; onCancelled just logs.
     */
    private static class QueryDownloadInfoTask extends AsyncTask<Void, Void, List<DownloadItem>> {

        private final WeakReference<ReceiveFileDownloadFragment> fragmentRef;

        public QueryDownloadInfoTask(ReceiveFileDownloadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Links, "name" elements and "size" elements are paired by index, and one item is built
         * per link. Fewer names or sizes than links throw an index error, and a non-numeric size
         * throws a number error. Any exception makes the whole fetch return null.
         */
        private List<DownloadItem> fetchDownloadList(Context context) {
            List<String> urlList = new ArrayList<String>();
            List<String> nameList = new ArrayList<String>();
            List<Long> sizeList = new ArrayList<Long>();
            List<DownloadItem> items = new ArrayList<DownloadItem>();
            try {
                Document doc = Jsoup.connect(getClientUrl(context)).get();
                if (doc != null) {
                    for (Element a : doc.getElementsByTag("a")) {
                        urlList.add(encodeDownloadUrl(getServerUrl(context) + a.attr("href")));
                    }
                    for (Element name : doc.getElementsByClass("name")) {
                        nameList.add(name.text());
                    }
                    for (Element size : doc.getElementsByClass("size")) {
                        sizeList.add(Long.valueOf(size.text()));
                    }
                    for (int i = 0; i < urlList.size(); i++) {
                        items.add(new DownloadItem(urlList.get(i), nameList.get(i), sizeList.get(i)));
                    }
                }
                return items;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected List<DownloadItem> doInBackground(Void... params) {
            List<DownloadItem> items = null;
            Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                final int retryTimes = 3;
                for (int i = 0; i < retryTimes; i++) {
                    if (items == null) {
                        items = fetchDownloadList(fragment.getContext());
                    } else {
                        break;
                    }
                }
            }
            return items;
        }

        @Override
        protected void onCancelled(List<DownloadItem> downloadItems) {
            Logger.logErrorText("QueryDownloadInfoTask.onCancelled()");
        }

        @Override
        protected void onPostExecute(List<DownloadItem> downloadItems) {
            ReceiveFileDownloadFragment fragment = fragmentRef.get();
            // Checking getActivity() skips results that arrive after the fragment has left its
            // activity.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.showDownloads(downloadItems);
            }
        }
    }

    private static class WifiStateReceiver extends BroadcastReceiver {

        private final WeakReference<ReceiveFileDownloadFragment> fragmentRef;

        public WifiStateReceiver(ReceiveFileDownloadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                      // A missing state extra falls back to DISABLING, so it also counts as Wi-Fi
                      // being off.
                      int wifiState = intent.getIntExtra(
                              WifiManager.EXTRA_WIFI_STATE,
                              WifiManager.WIFI_STATE_DISABLING);

                      ReceiveFileDownloadFragment  fragment = fragmentRef.get();
                      // Any state other than enabled, including enabling, stops the session;
                      // markStopped ignores repeats.
                      if (wifiState != WifiManager.WIFI_STATE_ENABLED && fragment != null) {
                          fragment.markStopped();
                      }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a DISCONNECTED network state stops the session; connecting or other
                // intermediate states are ignored.
                if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
                    ReceiveFileDownloadFragment  fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.markStopped();
                    }
                }
            }
        }
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
    }

    /**
     * Sets mobile data to the saved preference, undoing disableMobileData; it is called on
     * Complete and when finishing.
     */
    private void updateMobileData() {
        boolean enabled = SharePreferenceUtil.isPhoneDataEnabled(getActivity());
        HiddenApiCompat.setMobileDataEnabled(telephonyManager, enabled);
    }

    /**
     * Needs a saved client SSID and the fine location permission; otherwise, or when the
     * configured list is null, it returns without touching Wi-Fi.
     */
    private void reconnectWifi() {
        String clientSsid = SharePreferenceUtil.getClientSsid(getActivity());
        if (!TextUtils.isEmpty(clientSsid)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            if (configurations == null) {
                return;
            }

            for (WifiConfiguration configuration : configurations) {
                // Exact string match against the stored SSID; the first match is enabled with
                // disableOthers true, and the loop stops.
                if (clientSsid.equals(configuration.SSID)) {
                    // The saved network is enabled by its existing id.
                    wifiManager.enableNetwork(
                            configuration.networkId,
                            true);
                    break;
                }
            }
        }
    }
}
