/*
 * Lists the files a fixed HTTP server offers and downloads them through the system
 * DownloadManager, showing progress in a list with a header and one action button.
 * QueryDownloadInfoTask scrapes the server's listing page into DownloadFileInfo entries and hands
 * them to bindView, which queues the next scrape five seconds later through mQueryRunnable.
 * startDownload then runs QueryMoreInfoTask, which merges DownloadManager rows into that list and
 * calls rebindView; rebindView tops up in-progress downloads to three and refreshes the header and
 * adapter. mTaskList is the list both tasks read and the UI thread rewrites, and mDownloadState
 * (Downloading, Stop, Complete) decides what the button does. Wi-Fi loss or a missing or shrinking
 * listing switches to Stop, while exitDownloadService undoes the download, Wi-Fi and mobile-data
 * changes and finishes the activity.
 */
package com.ixlalor.filemanager.filedash.client;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.common.MediaObserver;
import com.ixlalor.filemanager.filedash.ServiceUtil;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.IntentsActionPolicy;
import com.ixlalor.filemanager.utils.LocalUtil;
import com.ixlalor.filemanager.utils.LogUtil;
import com.ixlalor.lib.app.ThemedAlertDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import com.ixlalor.filemanager.util.StorageUtil;

public class DownloadFragment extends Fragment {

    /**
     * Set in onAttach and used for every system service, receiver and content resolver call;
     * exitDownloadService casts it to Activity to finish the screen.
     */
    private Context mContext;
    /**
     * Bound to the thread that constructs the fragment; the poll and refresh runnables and the
     * MediaObserver callbacks all go through it, so removeCallbacks on it cancels pending work.
     */
    private Handler mHandler = new Handler();

    private TextView mCountToast;
    private TextView mSizeToast;
    private ListView mListView;
    private TextView mReceiverCancel;
    private DownloadAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ViewGroup mContent;
    /**
     * Only one listing query runs at a time, because queryDownloadInfo cancels the previous task
     * before starting a new one.
     */
    private QueryDownloadInfoTask mQueryInfoTask = null;
    /**
     * bindView posts this with a five-second delay and removes any pending copy first, so while
     * not stopped the server listing is re-read repeatedly without polls piling up.
     */
    private Runnable mQueryRunnable = new Runnable() {
        @Override
        public void run() {
            queryDownloadInfo();
        }
    };

    /**
     * Each href scraped from the listing page is prefixed with this base; FIRST_URI is the listing
     * page itself.
     */
    private static final String PRE_URI = "http://192.168.43.1:5678";
    private static final String FIRST_URI = "http://192.168.43.1:5678/client";
    /**
     * Compared against DownloadFileInfo.status and used as the query filter in QueryMoreInfoTask;
     * in rebindView, WAITING, RUNNING, PENDING and PAUSE count as in progress.
     */
    private static final int WAITING = 190;
    private static final int RUNNING = 192;
    private static final int PENDING = 194;
    private static final int PAUSE = 197;
    private static final int SUCCESS = 200;

    /**
     * Rebuilds the merged DownloadManager view; it is scheduled 400 ms after storage changes and
     * once more after stopDownload.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            startDownload();
        }
    };
    private QueryMoreInfoTask mMoreTask = null;
    /**
     * Master list of offered files: background tasks read it while the UI thread replaces it,
     * hence the copy-on-write list. QueryMoreInfoTask copies it into its own map when it is
     * constructed.
     */
    private CopyOnWriteArrayList<DownloadFileInfo> mTaskList = new CopyOnWriteArrayList<>();
    /**
     * Incomplete entries waiting for a free download slot; rebindView rebuilds it from scratch on
     * every call.
     */
    private BlockingQueue<DownloadFileInfo> mTaskQueue = new LinkedBlockingQueue<>();
    private TelephonyManager mTelephonyManager;

    private ContentObserver mFileObserver;
    private final MyNotificationReceiver mMyReceiver = new MyNotificationReceiver(this);
    private DownloadManager mDownloadManager;
    public enum DownloadState {
        Downloading,
        Stop,
        Complete;
    }
    /**
     * Nothing in this class moves the state out of Stop once it is set; in Stop the button calls
     * switchConnect on the listener instead.
     */
    private DownloadState mDownloadState = DownloadState.Downloading;
    private final MyWifiStateReceiver mWifiStateReceiver = new MyWifiStateReceiver(this);
    private WifiManager mWifiManager;
    private DownloadListener mDownloadListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of steps matters: the views must exist before initData sets the adapter and
        // before listeners attach. The first listing query starts at once, and the preference
        // marks a download session as active.
        View parent = inflater.inflate(R.layout.la_receivefile_download_fragment, null);
        initViews(parent);
        initData();
        setupListeners();
        queryDownloadInfo();
        markEntryDownload();
        return parent;
    }

    /**
     * Writes true to the download preference. exitDownloadService, the all-complete branch of
     * rebindView and onDestroyView (when the receiver service has stopped) write false.
     */
    private void markEntryDownload() {
        SharePreferenceUtil.writeDownloadPreference(getContext(), true);
    }

    private void setupListeners() {
        setupButtonClick();
        setupObserver();
        setupListItemClick();
        register();
    }

    private void setupButtonClick() {
        mReceiverCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button changes meaning with the state: it cancels with a confirmation
                // while downloading, views the files once complete, and reconnects after a stop.
                if (mDownloadState == DownloadState.Downloading) {
                    showCancelDialog(mContext);
                } else if (mDownloadState == DownloadState.Complete) {
                    Intent intent = new Intent(mContext, ClassificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("flag", 6);
                    mContext.startActivity(intent);
                    // Cleanup is deferred 200 ms after ClassificationActivity is started;
                    // exitDownloadService then restores settings and finishes this activity.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitDownloadService();
                        }
                    }, 200);
                } else if (mDownloadState == DownloadState.Stop) {
                    if (mDownloadListener != null) mDownloadListener.switchConnect();
                }
            }
        });
    }

    private void setupObserver() {
        // Any change under the downloads URI cancels a pending refresh and schedules a new one 400
        // ms later, so a burst of progress updates causes a single QueryMoreInfoTask rather than
        // many.
        mFileObserver = new MediaObserver(mHandler, new MediaObserver.OnChangeListener() {
            @Override
            public void onChange() {
                mHandler.removeCallbacks(mRefreshRunnable);
                mHandler.postDelayed(mRefreshRunnable, 400);
            }
        });
        mContext.getContentResolver().registerContentObserver(DocumentProviderUtil.ALL_DOWNLOAD_URI, true, mFileObserver);
        // Notification clicks reopen ReceiveFileActivity through MyNotificationReceiver;
        // onDestroyView unregisters it.
        mContext.registerReceiver(mMyReceiver, new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
    }

    private void setupListItemClick() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = parent.getAdapter();
                DownloadFileInfo info = (DownloadFileInfo) adapter.getItem(position);
                // Only finished items with a known local path open; taps on unfinished items do
                // nothing.
                if (info.isComplete && !TextUtils.isEmpty(info.filePath)) {
                    OPFile opfile = FileUtil.createFileObject(info.filePath);
                    IntentsActionPolicy.openFile(mContext, opfile);
                }
            }
        });
    }

    private void showCancelDialog(Context context) {
        // Confirming ends the whole session through exitDownloadService; cancelling only closes
        // the dialog.
        new ThemedAlertDialog.Builder(context)
                .setMessage(R.string.exit_receiver_service)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitDownloadService();
            }
        })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Background tasks and pending runnables go first, so no refresh can enqueue new downloads
     * while removeTask deletes the unfinished ones. After that, the earlier Wi-Fi network and the
     * mobile-data setting are restored, the session flag is cleared and the host activity is
     * finished. setInit must already have supplied the Wi-Fi and telephony managers.
     */
    protected void exitDownloadService() {
        if (mQueryInfoTask != null) {
            mQueryInfoTask.cancel(true);
            mQueryInfoTask = null;
        }
        if (mMoreTask != null) {
            mMoreTask.cancelExcutor();
            mMoreTask = null;
        }
        mHandler.removeCallbacks(mQueryRunnable);
        mHandler.removeCallbacks(mRefreshRunnable);
        removeTask();
        resetWifi();
        resetPhoneDataState();
        SharePreferenceUtil.writeDownloadPreference(getContext(), false);
        ((Activity) mContext).finish();
    }

    /**
     * Sets mobile data back to the value stored in preferences, undoing setPhoneDataState.
     */
    private void resetPhoneDataState() {
        FrameworksUtil.setDataEnabled(mTelephonyManager,
                SharePreferenceUtil.isPhoneDataEnabled(getActivity()));
    }

    /**
     * Collects the DownloadManager ids of entries that were enqueued (reference not -1) and are
     * not yet SUCCESS. It resets each collected reference to -1 so that entry is not removed
     * twice. The id array has one slot per list entry, matched by index.
     */
    private void removeTask() {
        long[] ids = new long[mTaskList.size()];
        for (int i = 0; i < mTaskList.size(); i++) {
            if (mTaskList.get(i).reference != -1 && mTaskList.get(i).status != SUCCESS) {
                ids[i] = mTaskList.get(i).reference;
                mTaskList.get(i).reference = -1;
            }
        }
        // DownloadManager.remove is called with at most 100 ids at a time.
        if (ids != null && ids.length > 0) {
            // Remove the downloads in pages of at most PAGE_SIZE ids
            final int PAGE_SIZE = 100;
            final int TOTAL_SIZE = ids.length;
            if (TOTAL_SIZE <= PAGE_SIZE) {
                mDownloadManager.remove(ids);
            } else {
                // Ceiling division: 250 ids give 3 pages, and 200 ids give 2.
                int totalPage = (TOTAL_SIZE % PAGE_SIZE == 0) ? (TOTAL_SIZE / PAGE_SIZE)
                        : (TOTAL_SIZE / PAGE_SIZE + 1);
                int currentPage = 0;
                long[] page = new long[PAGE_SIZE];
                long[] lastPage = new long[TOTAL_SIZE % PAGE_SIZE];

                // With 250 ids, full pages are removed at j = 99 and j = 199. At j = 249 the first
                // 50 slots of page are copied into lastPage and those 50 are removed. With exactly
                // 200 ids, the final full page is removed at j = 199 by the last branch.
                for (int j = 0; j < TOTAL_SIZE; j++) {
                    if (j % PAGE_SIZE == 0) {
                        currentPage = (j / PAGE_SIZE + 1);
                    }
                    page[j % PAGE_SIZE] = ids[j];
                    if (currentPage < totalPage && j % PAGE_SIZE == (PAGE_SIZE - 1)) {
                        mDownloadManager.remove(page);
                    }
                    if (currentPage == totalPage && TOTAL_SIZE % PAGE_SIZE != 0
                            && j == TOTAL_SIZE - 1) {
                        for (int k = 0; k < TOTAL_SIZE % PAGE_SIZE; k++) {
                            lastPage[k] = page[k];
                        }
                        mDownloadManager.remove(lastPage);
                    }
                    if (currentPage == totalPage && TOTAL_SIZE % PAGE_SIZE == 0
                            && j == TOTAL_SIZE - 1) {
                        mDownloadManager.remove(page);
                    }
                }
            }
        }
    }

    /**
     * Re-enables the configured network whose SSID exactly equals the SSID saved for the client,
     * passing true so WifiManager disables the other networks. Nothing happens when no SSID was
     * saved, no configurations are returned, or none of them match.
     */
    private void resetWifi() {
        String old = SharePreferenceUtil.getClientSsid(getActivity());
        if (!TextUtils.isEmpty(old)) {
            List<WifiConfiguration> paired = mWifiManager.getConfiguredNetworks();
            if (paired != null) {
                for (WifiConfiguration config : paired) {
                    if (old.equals(config.SSID)) {
                        int netId = config.networkId;
                        mWifiManager.enableNetwork(netId, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when the view is created, and again every five seconds through mQueryRunnable.
     */
    private void queryDownloadInfo() {
        if (mQueryInfoTask != null) {
            mQueryInfoTask.cancel(true);
            mQueryInfoTask = null;
        }
        mQueryInfoTask = new QueryDownloadInfoTask(this);
        mQueryInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the scraped listing on the UI thread. A null result, or one shorter than the
     * current non-empty list (for example 3 files offered where 4 were listed), switches to Stop,
     * and the Stop check below then skips everything else. Otherwise the list is replaced only if
     * it is missing an entry of the new result. In either case the merge task restarts and the
     * next poll is scheduled.
     */
    public void bindView(List<DownloadFileInfo> result) {
        if (result == null || (mTaskList.size() != 0 && result.size() < mTaskList.size())) {
            this.stopDownload();
        }
        if (mDownloadState != DownloadState.Stop) {
            // containsAll depends on DownloadFileInfo equality; when the listing is unchanged the
            // existing entries are kept, together with the references and statuses already merged
            // into them.
            if (!mTaskList.containsAll(result)) {
                mDownloadState = DownloadState.Downloading;
                setPhoneDataState();
                mTaskList.clear();
                for (DownloadFileInfo info : result) {
                    mTaskList.add(info);
                }
            }
            startDownload();
            mHandler.removeCallbacks(mQueryRunnable);
            mHandler.postDelayed(mQueryRunnable, 5000);
        }
    }

    /**
     * Turns mobile data off only when the stored preference says it is enabled;
     * resetPhoneDataState later writes that stored value back.
     */
    private void setPhoneDataState() {
        boolean newDataState = SharePreferenceUtil.isPhoneDataEnabled(getActivity());
        if (newDataState) {
            FrameworksUtil.setDataEnabled(mTelephonyManager, false);
        }
    }

    /**
     * Hides the loading spinner; the content first becomes visible on the first rebindView.
     */
    private void updateView() {
        mProgressBar.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
    }

    /**
     * Always replaces any running merge task, so only the latest snapshot of mTaskList is merged.
     */
    private void startDownload() {
        if (mMoreTask != null) {
            mMoreTask.cancelExcutor();
            mMoreTask = null;
        }
        mMoreTask = new QueryMoreInfoTask(this, mTaskList);
        mMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // Stops background work and undoes everything setupListeners registered. The session
        // preference is cleared only when the receiver service is no longer running.
        if (mQueryInfoTask != null) {
            mQueryInfoTask.cancel(true);
            mQueryInfoTask = null;
        }
        if (mMoreTask != null) {
            mMoreTask.cancelExcutor();
            mMoreTask = null;
        }
        if (mFileObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mFileObserver);
        }
        mHandler.removeCallbacks(mQueryRunnable);
        mHandler.removeCallbacks(mRefreshRunnable);
        mContext.unregisterReceiver(mMyReceiver);
        unregister();
        if (!ServiceUtil.isReceiverServiceRunning(getContext())) {
            SharePreferenceUtil.writeDownloadPreference(getContext(), false);
        }
        super.onDestroyView();
    }

    /**
     * Receives the merged list, sorted by name, and replaces mTaskList and the waiting queue with
     * it, queueing every incomplete entry. It counts the entries that are in progress, starts new
     * requests for free slots unless stopped, and then updates the header, the completion state
     * and the adapter.
     */
    public void rebindView(List<DownloadFileInfo> result) {
        updateView();
        mTaskQueue.clear();
        mTaskList.clear();

        int downloadingCount = 0;
        for (DownloadFileInfo info : result) {
            mTaskList.add(info);
            if (!info.isComplete) {
                mTaskQueue.offer(info);
            }
            if (info.status == RUNNING || info.status == PAUSE
                    || info.status == PENDING || info.status == WAITING) {
                downloadingCount++;
            }
        }

        // Downloads are topped up to three active. For example, with one running and four
        // incomplete, i runs from 1 to 2, so two new requests are enqueued; an in-progress entry
        // polled on the way is skipped and takes no slot.
        if (downloadingCount < 3 && mDownloadState != DownloadState.Stop) {
            for (int i = downloadingCount; i < 3; i++) {
                DownloadFileInfo current = mTaskQueue.poll();
                if (current == null) {
                    break;
                }
                // An in-progress entry polled from the queue is already counted, so it takes no
                // further slot and no extra download is started for it.
                if (current.status == RUNNING || current.status == PAUSE
                        || current.status == PENDING || current.status == WAITING) {
                    i--;
                    continue;
                }
                // Each request saves into the public Download directory under a sanitized name,
                // and its description carries the total file count. The returned id is stored in
                // reference for removeTask and bindHeader.
                Uri uri = Uri.parse(current.downloadUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.allowScanningByMediaScanner();
                request.setTitle(current.fileName);
                String content = String.format(getString(R.string.client_notify_message),
                        "" + result.size());
                request.setDescription(LocalUtil.getFormatString(content, result.size()));
                request.setDestinationInExternalPublicDir(
                        "Download", toDownloadFileName(current.fileName));
                current.reference = mDownloadManager.enqueue(request);
            }
        }

        // Complete is reached only when every entry reports isComplete and the session is not
        // stopped; an empty list also counts as complete. Reaching it clears the session flag,
        // restores mobile data and relabels the button to view files.
        boolean allComplete = true;
        for (DownloadFileInfo info : mTaskList) {
            if (!info.isComplete) {
                allComplete = false;
            }
        }
        // bindHeader runs before the completion branch, so on completion its count text is
        // overwritten by the finish message.
        bindHeader(mTaskList);
        if (allComplete && mDownloadState != DownloadState.Stop) {
            mDownloadState = DownloadState.Complete;
            mReceiverCancel.setText(R.string.view_files);
            String countString = String.format(getString(R.string.receiverfile_finish_toast),
                    "" + mTaskList.size());
            mCountToast.setText(LocalUtil.getFormatString(countString, mTaskList.size()));
            SharePreferenceUtil.writeDownloadPreference(getContext(), false);
            resetPhoneDataState();
        }
        mAdapter.updateData(mTaskList);
    }

    /**
     * Slashes become underscores so the name stays a single path segment, and the names . and ..
     * become _ and __; for example a/b.txt becomes a_b.txt.
     */
    private static String toDownloadFileName(String name) {
        String fileName = name.replace('/', '_');
        if (".".equals(fileName) || "..".equals(fileName)) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    public static String encodeUTF(String string) {
        String[] split = string.split("/");
        for (int i = 1; i < split.length; i++) {
            try {
                split[i] = URLEncoder.encode(split[i], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The pieces are rejoined in place in split[0], which starts as the unencoded scheme
            // part; the empty piece restores the double slash.
            split[0] = split[0] + "/" + split[i];
        }
        // URLEncoder writes spaces as +, which become %20 here, and the port colon it encoded as
        // %3A is restored. A literal + in a name is already encoded as %2B, so it is not affected.
        split[0] = split[0].replaceAll("\\+", "%20");
        split[0] = split[0].replaceAll("%3A", ":");
        return split[0];
    }

    private void initData() {
        // FrameworksUtil.setAccessAllDownloads is applied to the manager before any query or
        // enqueue; the adapter stays empty until the first rebindView.
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        FrameworksUtil.setAccessAllDownloads(mDownloadManager, true);
        mAdapter = new DownloadAdapter(mContext);
        mListView.setAdapter(mAdapter);
    }

    private void initViews(View parent) {
        mCountToast = (TextView) parent.findViewById(R.id.count_toast);
        mSizeToast = (TextView) parent.findViewById(R.id.size_toast);
        mListView = (ListView) parent.findViewById(R.id.download_list);
        mReceiverCancel = (TextView) parent.findViewById(R.id.dash_cancel);
        mProgressBar = (ProgressBar) parent.findViewById(R.id.download_loading);
        mContent = (ViewGroup) parent.findViewById(R.id.download_content);
    }

    /**
     * Sums all file sizes and counts the entries that are not enqueued or not complete. In Stop it
     * shows that count with the retry label; otherwise it shows the total count with the cancel
     * label. For example, files of 1, 2 and 3 MB with one finished show 3 files and 6 MB, or 2
     * interrupted when stopped.
     */
    private void bindHeader(List<DownloadFileInfo> infos) {
        long totalSize = 0;
        for (DownloadFileInfo info : infos) {
            totalSize += info.fileSize;
        }
        int unCompleteCount = 0;
        for (DownloadFileInfo info : infos) {
            if (info.reference == -1 || !info.isComplete) {
                unCompleteCount++;
            }
        }
        String interrupt = String.format(getString(R.string.receiverfile_stop_toast),
                "" + unCompleteCount);
        String receiver = String.format(getString(R.string.receiverfile_count_toast),
                "" + infos.size());
        final String sizeString = String.format(getString(R.string.sendfile_size_toast),
                StorageUtil.formatFileSize(mContext, totalSize));
        final String countString;
        if (mDownloadState == DownloadState.Stop) {
            countString = LocalUtil.getFormatString(interrupt, unCompleteCount);
        } else {
            countString = LocalUtil.getFormatString(receiver, infos.size());
        }

        mCountToast.setText(countString);
        mSizeToast.setText(sizeString);
        mReceiverCancel.setText(mDownloadState == DownloadState.Stop ? R.string.retry_connect
                : R.string.sendfile_cancel);
    }

    /**
     * The host must call this before the Wi-Fi manager (resetWifi), the telephony manager
     * (mobile-data toggling) or the listener (retry) is used.
     */
    public void setInit(WifiManager wifiManager, TelephonyManager telephonyManager,
                        DownloadListener listener) {
        mWifiManager = wifiManager;
        mDownloadListener = listener;
        mTelephonyManager = telephonyManager;
    }

    /**
     * Wi-Fi on/off broadcasts and network connection broadcasts both feed MyWifiStateReceiver;
     * unregister removes it in onDestroyView.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiStateReceiver, filter);
    }

    private void unregister() {
        mContext.unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * Once in Stop, further calls do nothing. From Complete it only changes the state, leaving
     * finished files alone. From Downloading it removes unfinished downloads, cancels polling and
     * stops observing storage, then schedules one refresh after 400 ms so rebindView redraws the
     * header in stopped mode without enqueuing anything.
     */
    private void stopDownload() {
        if (mDownloadState != DownloadState.Stop) {
            if (mDownloadState == DownloadState.Complete) {
                mDownloadState = DownloadState.Stop;
            } else {
                mDownloadState = DownloadState.Stop;
                removeTask();
                mHandler.removeCallbacks(mQueryRunnable);
                mHandler.removeCallbacks(mRefreshRunnable);
                if (null != mFileObserver) {
                    mContext.getContentResolver().unregisterContentObserver(mFileObserver);
                }
                mHandler.postDelayed(mRefreshRunnable, 400);
            }
        }
    }

    /**
     * Holds the fragment weakly, so the registration does not keep it alive. Any Wi-Fi state other
     * than enabled, or a disconnected network state, stops the download.
     */
    private static class MyWifiStateReceiver extends BroadcastReceiver {

        private final WeakReference<DownloadFragment> mReference;

        public MyWifiStateReceiver(DownloadFragment target) {
            mReference = new WeakReference<>(target);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra defaults to 0, which is not WIFI_STATE_ENABLED, so that case
                // stops the download too.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                DownloadFragment target = mReference.get();
                if (wifiState != WifiManager.WIFI_STATE_ENABLED && target != null) {
                    target.stopDownload();
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        DownloadFragment target = mReference.get();
                        if (target != null) {
                            target.stopDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the DownloadManager's rows into a snapshot of the task list keyed by download URL,
     * then hands the result, sorted by name, to rebindView.
     */
    private static class QueryMoreInfoTask extends
            AsyncTask<Void, Void, List<DownloadFileInfo>> {
        private final WeakReference<DownloadFragment> mReference;
        private final Map<String, DownloadFileInfo> mDownloadMap = new HashMap<>();
        private final CancellationSignal mSignal;

        public QueryMoreInfoTask(DownloadFragment target,
                                 List<DownloadFileInfo> taskList) {
            this.mReference = new WeakReference<>(target);
            this.mSignal = new CancellationSignal();

            // Entries that share a URL collapse into one, with the later entry kept.
            for (DownloadFileInfo info : taskList) {
                mDownloadMap.put(info.downloadUrl, info);
            }
        }

        /**
         * Cancels both the provider query, through the signal, and the AsyncTask; a cancelled task
         * delivers to onCancelled, so rebindView is not called.
         */
        public void cancelExcutor() {
            mSignal.cancel();
            cancel(true);
        }

        @Override
        protected List<DownloadFileInfo> doInBackground(Void... params) {
            DownloadFragment target = mReference.get();
            if (target != null) {
                Cursor cursor = null;
                try {
                    // Only rows with one of the five listed statuses are read. A row replaces the
                    // snapshot entry with the same URL, rows for URLs not offered are ignored, and
                    // among rows that share a URL the last one read wins.
                    cursor = target.getActivity().getContentResolver().query(
                            DocumentProviderUtil.ALL_DOWNLOAD_URI,
                            DownloadFileInfo.selection,
                            "status = ? OR status = ? OR status = ? OR status = ? OR status = ?",
                            new String[]{"" + SUCCESS, "" + RUNNING, "" + PENDING, "" + PAUSE,
                                    "" + WAITING},
                            null, mSignal);

                    if ((cursor != null) && (cursor.getCount() > 0)) {
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            DownloadFileInfo info = DownloadFileInfo.formCursor(cursor);
                            if (mDownloadMap.containsKey(info.downloadUrl)) {
                                mDownloadMap.put(info.downloadUrl, info);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Query failures, including cancellation, are only logged; the snapshot
                    // entries are still returned as they were.
                    LogUtil.printLog("e = " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                List<DownloadFileInfo> newList = new ArrayList<>();
                for (String uri : mDownloadMap.keySet()) {
                    newList.add(mDownloadMap.get(uri));
                }
                // Sorting case-insensitively by file name gives a stable list order across
                // refreshes, whatever the map's order.
                Collections.sort(newList, new Comparator<DownloadFileInfo>() {
                    @Override
                    public int compare(DownloadFileInfo lhs,
                                       DownloadFileInfo rhs) {
                        return lhs.fileName.compareToIgnoreCase(rhs.fileName);
                    }
                });
                return newList;
            }
            return null;
        }

        @Override
        protected void onCancelled(List<DownloadFileInfo> downloadFileInfos) {
            LogUtil.printLog("QueryMoreInfoTask.onCancelled()");
        }

        @Override
        protected void onPostExecute(List<DownloadFileInfo> result) {
            DownloadFragment target = mReference.get();
            if (target != null && target.getActivity() != null) {
                target.rebindView(result);
            }
        }
    }

    /**
     * Scrapes the listing page: every anchor's href becomes an encoded absolute URL, and elements
     * of class name and size supply names and byte counts, matched to URLs by position.
     */
    private static class QueryDownloadInfoTask extends
            AsyncTask<Void, Void, List<DownloadFileInfo>> {

        private final WeakReference<DownloadFragment> mReference;

        public QueryDownloadInfoTask(DownloadFragment downloadFragment) {
            this.mReference = new WeakReference<>(downloadFragment);
        }

        @Override
        protected List<DownloadFileInfo> doInBackground(Void... params) {
            List<String> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            List<DownloadFileInfo> fileInfos = new ArrayList<>();
            try {
                Document doc = Jsoup.connect(FIRST_URI).get();
                if (doc != null) {
                    for (Element e : doc.getElementsByTag("a")) {
                        uris.add(encodeUTF(PRE_URI + e.attr("href")));
                    }
                    for (Element e : doc.getElementsByClass("name")) {
                        names.add(e.text());
                    }
                    for (Element e : doc.getElementsByClass("size")) {
                        // A non-numeric size throws before any entry is built, so the list
                        // returned is empty.
                        sizes.add(Long.valueOf(e.text()));
                    }
                    // If there are fewer names or sizes than links, the index error is caught and
                    // the entries built so far are returned.
                    for (int i = 0; i < uris.size(); i++) {
                        fileInfos.add(
                                new DownloadFileInfo(uris.get(i), names.get(i), sizes.get(i)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileInfos;
        }

        @Override
        protected void onCancelled(List<DownloadFileInfo> downloadFileInfos) {
            LogUtil.printLog("QueryDownloadInfoTask.onCancelled()");
        }

        @Override
        protected void onPostExecute(List<DownloadFileInfo> result) {
            // Delivers only while the fragment is still attached to an activity.
            DownloadFragment fragment = this.mReference.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.bindView(result);
            }
        }

    }

    /**
     * On a download notification click, reopens ReceiveFileActivity with the download extra, as a
     * new task and clearing the activities above it.
     */
    private class MyNotificationReceiver extends BroadcastReceiver {

        private final WeakReference<DownloadFragment> mReference;

        public MyNotificationReceiver(DownloadFragment target) {
            mReference = new WeakReference<>(target);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadFragment target = mReference.get();
            if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(intent
                    .getAction()) && target != null) {
                Intent penddingIntent = new Intent(context, ReceiveFileActivity.class);
                penddingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                penddingIntent.putExtra("download", true);
                target.getActivity().startActivity(penddingIntent);
            }
        }
    }

    /**
     * Implemented by the host; switchConnect is called when the user presses retry in the Stop
     * state.
     */
    public interface DownloadListener {
        void switchConnect();
    }
}
