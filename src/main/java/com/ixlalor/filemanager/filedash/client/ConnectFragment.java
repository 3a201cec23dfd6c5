/*
 * Finds nearby Wi-Fi networks whose SSID contains "FD-", shows each as a randomly placed icon,
 * joins the one the user taps, and then asks an HTTP endpoint on that network to accept the
 * connection. onCreateView registers a broadcast receiver, saves the current SSID, closes the
 * hotspot and turns Wi-Fi on. The WIFI_STATE_CHANGED broadcast, or an already enabled Wi-Fi,
 * starts a scan loop that repeats every 10 s and ends after 45 s. After a tap, mCurrentState moves
 * through TryConnect, Connecting and Connected as NETWORK_STATE_CHANGED broadcasts arrive, and
 * each ConfirmTask result goes to parseResult, which retries, reports a refusal or calls
 * ConnectListener.switchDownload. All Handler callbacks run on the main looper and are removed in
 * onDestroyView.
 */
package com.ixlalor.filemanager.filedash.client;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.filedash.Configuration;
import com.ixlalor.filemanager.filedash.OPWifiManager;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import app.helper.DisplayUtils;
import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConnectFragment extends Fragment {
    /**
     * ConfirmTask builds its request by appending a slash and the UTF-8 URL-encoded device name to
     * this base.
     */
    private static final String CONFIRM_URI = "http://192.168.43.1:5678/client/confirm";
    /**
     * Delay in ms before tryScan runs again, after both successful and failed scan requests.
     */
    private static final int SCAN_INTERVAL = 10000;
    /**
     * Length in ms of one scan session; when it expires, mStopScanRunnable ends the rescans and
     * shows the result text and search-again button.
     */
    private static final int SCAN_TOTAL = 45000;

    /**
     * Connection progress kept in mCurrentState; only setWifiState, tryConnectwifi,
     * switchDownloadFragment and stopScanWithoutWifi change it.
     */
    public static enum WifiState {
        Unenable, Enable, TryConnect, Connecting, Connected
    }

    /**
     * Consecutive startScan failures; tryScan stops rescheduling itself on the third failure in a
     * row and resets this to 0.
     */
    private int mRetryTime = 0;
    /**
     * Networks found in the current session, at most one per quoted SSID, each also shown as a
     * view in mServerContainer; cleared at the start of every session.
     */
    private List<WifiConfiguration> mScanWifis = new ArrayList<WifiConfiguration>();
    private RadarScanView mScanView;
    private TextView mSearchAgain;
    private TextView mConnectToast, mResultToast;
    private Context mContext;
    private WifiManager mWifiManager;
    private TelephonyManager mTelephonyManager;

    private AnimatorSet mAnimatorSet;

    /**
     * Holds the fragment only weakly, so the receiver does not keep it alive and does nothing once
     * it is collected.
     */
    private final MyWifiStateReceiver mWifiStateReceiver = new MyWifiStateReceiver(
            this);
    /**
     * Bound to the main looper, so every posted runnable can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanTimeout();
        }
    };

    private final Runnable mScanWifiRunnable = new Runnable() {
        @Override
        public void run() {
            tryScan();
        }
    };

    private final Runnable mConnectWifiRunnable = new Runnable() {
        @Override
        public void run() {
            tryConnectwifi();
        }
    };

    private WifiState mCurrentState = WifiState.Unenable;
    /**
     * Becomes true once a scan session has started; until then stopScanWithoutWifi ignores
     * Wi-Fi-off broadcasts and leaves the UI alone.
     */
    private boolean mListenerDisable = false;

    private OPWifiManager mAPManager;
    /**
     * The network the user tapped, set in the icon's click listener before tryConnectwifi and
     * switchDownloadFragment read its SSID.
     */
    private WifiConfiguration mTargetConfig = null;

    private ViewGroup mServerContainer;
    /**
     * Ten icon drawables filled in by initData; add2ContainerView picks one from the SSID hash
     * modulo 10.
     */
    private int[] mServerRes;

    /**
     * Must be called before onCreateView, because markSSID and tryOpenWifi use the WifiManager
     * passed here.
     */
    public void setInit(WifiManager wifiManager,
            TelephonyManager telephonyManager, ConnectListener fragmentListener) {
        mWifiManager = wifiManager;
        mFragmentListener = fragmentListener;
        mTelephonyManager = telephonyManager;
    }

    /**
     * Merges the latest scan results into mScanWifis. A result whose SSID contains "FD-" is
     * skipped if an entry with the same quoted SSID already exists. Otherwise a saved
     * configuration with that SSID is reused, or an open-network configuration is built, and the
     * result is shown on screen. Scan results hold bare SSIDs while WifiConfiguration.SSID is
     * quoted, so a scan result FD-abc matches a saved entry whose SSID is "\"FD-abc\"".
     */
    private void setScanWifis() {
        List<ScanResult> ret = mWifiManager.getScanResults();
        if (ret != null) {
            String wifiNamePre = "FD-";
            for (ScanResult item : ret) {
                // contains() matches "FD-" anywhere in the name, not only at the start.
                if (item.SSID.contains(wifiNamePre)) {
                    boolean add = false;
                    for (WifiConfiguration wt : mScanWifis) {
                        if (wt.SSID.equals("\"" + item.SSID + "\"")) {
                            add = true;
                        }
                    }
                    if (!add) {// no same ssid
                        List<WifiConfiguration> configs = mWifiManager
                                .getConfiguredNetworks();
                        boolean hasConfiged = false;
                        // Stops at the first saved configuration with a matching SSID, so each
                        // SSID is added at most once.
                        for (WifiConfiguration wc : configs) {
                            if (wc.SSID.equals("\"" + item.SSID + "\"")) {
                                hasConfiged = true;
                                mScanWifis.add(wc);
                                add2ContainerView(wc);
                                break;
                            }
                        }
                        if (!hasConfiged) {
                            WifiConfiguration wc = createWifiInfo(item.SSID,
                                    item.BSSID);
                            if (wc != null) {
                                mScanWifis.add(wc);
                                add2ContainerView(wc);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests a new scan and, if the request is accepted, reads whatever results are available at
     * that moment. A failed request is retried after SCAN_INTERVAL, up to three failures in a row:
     * after fail, fail the count is 2 and the scan is rescheduled; a third failure resets it to 0
     * and returns without rescheduling, leaving only mStopScanRunnable pending. A success resets
     * the count.
     */
    private void tryScan() {
        boolean success = mWifiManager.startScan();
        if (!success) {
            mRetryTime++;
            if (mRetryTime >= 3) {
                mRetryTime = 0;
                return;
            }
        } else {
            setScanWifis();
            mRetryTime = 0;
        }
        // Removing before posting keeps at most one pending scan, even though both startScanWifi
        // and the runnable call this method.
        mHandler.removeCallbacks(mScanWifiRunnable);
        mHandler.postDelayed(mScanWifiRunnable, SCAN_INTERVAL);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for registering the receiver, inflating icons and
        // showing toasts.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.la_receivefile_connect_fragment, null);
        // Order matters: views and mAPManager must exist before tryOpenWifi, and the receiver must
        // be registered before Wi-Fi is enabled, or the ENABLED broadcast that starts scanning
        // would be missed.
        initViews(view);
        initData();
        setupListener();
        register();
        markSSID();
        tryOpenWifi();
        return view;
    }
    
    /**
     * Stores the SSID that was connected before this screen changes networks; nothing is stored
     * when Wi-Fi is off.
     */
    private void markSSID(){
        if (mWifiManager.isWifiEnabled()) {
            String oldWifiSSID = mWifiManager.getConnectionInfo().getSSID();
            SharePreferenceUtil.setClientSsid(getActivity(), oldWifiSSID);
        }
    }

    private void setupListener() {
        // Restarts the radar, plays the exit animation that hides the button and result text, and
        // begins again. If Wi-Fi is already on, a new scan session starts at once.
        mSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanView.startScan();
                startAnimator(false);
                tryOpenWifi();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pairs with register() in onCreateView, so each created view registers the receiver once
        // and unregisters it once.
        unregister();
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        // Cancelling means onPostExecute is not called, so parseResult cannot run against
        // destroyed views.
        if (mConfirmTast != null) {
            mConfirmTast.cancel(true);
            mConfirmTast = null;
        }
        // Each runnable this fragment posts is removed here, so none fires after the view is gone.
        mHandler.removeCallbacks(mConnectWifiRunnable);
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.removeCallbacks(mScanWifiRunnable);
        mHandler.removeCallbacks(mConfirmRunnable);
        mHandler.removeCallbacks(mConfirmTimeout);
        super.onDestroyView();
    }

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
     * Builds an open-network configuration: every auth, cipher and protocol set is cleared, key
     * management is NONE, and the SSID is wrapped in quotes as WifiConfiguration expects.
     */
    private WifiConfiguration createWifiInfo(String SSID, String BSSID) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        configuration.SSID = "\"" + SSID + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return configuration;
    }

    /**
     * Translates Wi-Fi system broadcasts into calls on the fragment, ignoring them once the
     * fragment is gone.
     */
    private static class MyWifiStateReceiver extends BroadcastReceiver {
        private final WeakReference<ConnectFragment> mReference;

        public MyWifiStateReceiver(ConnectFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION
                    .equals(intent.getAction())) {
                // A missing extra defaults to 0. Any state other than ENABLED, including the
                // transitional ones, goes to stopScanWithoutWifi.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                ConnectFragment connect = mReference.get();
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    LogUtil.printLog("Wifi enabled");
                    if (connect != null) {
                        connect.setWifiState(WifiState.Enable);
                        connect.startScanWifi();
                    }
                } else {
                    if (connect != null) {
                        connect.stopScanWithoutWifi();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
                    .getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    ConnectFragment connect = mReference.get();
                    NetworkInfo.State state = networkInfo.getState();
                    // Only CONNECTED events matter; switchDownloadFragment uses mCurrentState to
                    // decide whether this connection is the one the user tapped.
                    if (state == NetworkInfo.State.CONNECTED && connect != null) {
                        connect.switchDownloadFragment();
                    }
                }
            }
        }
    }

    private void setWifiState(WifiState wifiState) {
        mCurrentState = wifiState;
    }

    /**
     * Runs on each CONNECTED broadcast. From TryConnect it advances to Connecting only when the
     * current SSID equals the tapped network's quoted SSID. From Connecting it moves to Connected
     * and starts confirmation with a 300000 ms timeout, which replaces the 15 s timeout set by
     * tryConnectwifi. In Connected nothing more happens, so later broadcasts do not restart
     * confirmation. Example: tap FD-abc, not yet joined → TryConnect; a broadcast with
     * "\"FD-abc\"" → Connecting → Connected, then tryConfirm.
     */
    private void switchDownloadFragment(){
        if (mCurrentState == WifiState.Connecting
                || mCurrentState == WifiState.Connected
                || mCurrentState == WifiState.TryConnect) {
            String config = mWifiManager.getConnectionInfo().getSSID();
            if (mCurrentState == WifiState.TryConnect && config != null
                    && config.equals(mTargetConfig.SSID)) {
                mCurrentState = WifiState.Connecting;
            }
            if (mCurrentState == WifiState.Connecting && mFragmentListener != null) {
                mCurrentState = WifiState.Connected;
                tryConfirm();
                mHandler.removeCallbacks(mConfirmTimeout);
                mHandler.postDelayed(mConfirmTimeout, 300000);
            }
        }
    }

    /**
     * Ends a session after SCAN_TOTAL: it cancels the rescans, resets the radar, makes the button
     * and result text visible, and then plays the enter animation.
     */
    private void stopScanTimeout() {
        mHandler.removeCallbacks(mScanWifiRunnable);
        mScanView.resetRotation();
        updateVisible(true);
        startAnimator(true);
        updateViewTimeout();
    }

    private void updateViewTimeout() {
        // An empty list shows the timeout message; otherwise the text is cleared and only the
        // icons remain.
        if (mScanWifis.size() == 0) {
            mResultToast.setText(R.string.result_timeout_toast);
        } else {
            mResultToast.setText(null);
        }
    }

    private void updateViewWithoutWifi() {
        mResultToast.setText(R.string.result_disable_toast);
    }

    /**
     * Acts only after a session has started. It clears the found networks and their icons, returns
     * the state to Unenable, and shows the Wi-Fi-disabled message.
     */
    private void stopScanWithoutWifi() {
        if (mListenerDisable) {
            mHandler.removeCallbacks(mScanWifiRunnable);
            mHandler.removeCallbacks(mStopScanRunnable);
            mScanView.resetRotation();
            mServerContainer.removeAllViews();
            mScanWifis.clear();
            mCurrentState = WifiState.Unenable;
            updateVisible(true);
            startAnimator(true);
            updateViewWithoutWifi();
        }
    }

    /**
     * The hotspot is closed first. If Wi-Fi was off, scanning starts later, when the receiver sees
     * the ENABLED broadcast; if it was on, scanning starts immediately.
     */
    private void tryOpenWifi() {
        if (mAPManager.isWifiApEnabled()) {
            mAPManager.closeWifiAp();
        }
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        } else {
            startScanWifi();
        }
    }

    /**
     * Starts a fresh session: it clears the previous results and icons, lets Wi-Fi-off broadcasts
     * reset the UI, scans once now, and restarts the 45 s stop timer.
     */
    private void startScanWifi() {
        mScanWifis.clear();
        mServerContainer.removeAllViews();
        mListenerDisable = true;
        tryScan();
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.postDelayed(mStopScanRunnable, SCAN_TOTAL);
    }

    private void initData() {
        mAPManager = new OPWifiManager(mContext, null);
        mServerRes = new int[] { R.drawable.ic_server_icon_01,
                R.drawable.ic_server_icon_02, R.drawable.ic_server_icon_03,
                R.drawable.ic_server_icon_04, R.drawable.ic_server_icon_05,
                R.drawable.ic_server_icon_06, R.drawable.ic_server_icon_07,
                R.drawable.ic_server_icon_08, R.drawable.ic_server_icon_09,
                R.drawable.ic_server_icon_10 };
    }

    /**
     * Adds one tappable icon for a network. The same SSID always gets the same icon, because the
     * index is |hashCode| % 10. The config is stored as the view's tag for the click handler and
     * for stopBallAnimator.
     */
    private void add2ContainerView(WifiConfiguration config) {
        final View server = LayoutInflater.from(mContext).inflate(
                R.layout.la_receivefile_connect_sever_itemview, null);
        ImageView smallIcon = (ImageView) server
                .findViewById(R.id.server_icon);
        int sIndex = Math.abs(config.SSID.hashCode()) % 10;
        smallIcon.setImageResource(mServerRes[sIndex]);
        TextView serverName = (TextView) server.findViewById(R.id.server_name);
        serverName.setText(config.SSID.replace("\"", ""));

        // Icons are placed with random top and left margins inside a 200 × 210 dp area (283 − 83
        // by 284 − 74). At 2 px per dp, for example, x falls in [0, 400) px and y in [0, 420) px.
        int maxW = DisplayUtils.dpToPx(mContext, 283) - DisplayUtils.dpToPx(mContext, 83);
        int maxH = DisplayUtils.dpToPx(mContext, 284) - DisplayUtils.dpToPx(mContext, 74);
        int x = (int) (Math.random() * maxW);
        int y = (int) (Math.random() * maxH);
        RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        la.setMargins(x, y, 0, 0);
        server.setTag(config);
        mServerContainer.addView(server, la);
        server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object oo = v.getTag();
                if (oo != null && oo instanceof WifiConfiguration) {
                    BallPulseIndicator myball = (BallPulseIndicator) server
                            .findViewById(R.id.connect_icon_loading);
                    myball.setVisibility(View.VISIBLE);
                    myball.startAnimation();
                    mTargetConfig = (WifiConfiguration) oo;
                    setPhoneDataState();
                    tryConnectwifi();
                }
            }
        });
    }
    
    /**
     * Turns mobile data off only when the stored preference says it is enabled.
     */
    private void setPhoneDataState(){
        if(SharePreferenceUtil.isPhoneDataEnabled(getActivity())){
            FrameworksUtil.setDataEnabled(mTelephonyManager, false);
        }
    }

    /**
     * Adds the tapped configuration and enables it with disableOthers set to true. If the device
     * is already on that SSID, confirmation starts at once with a 15 s timeout instead of waiting
     * for a broadcast. Otherwise the state stays TryConnect until switchDownloadFragment advances
     * it. If enableNetwork fails, the state does not change.
     */
    private void tryConnectwifi() {
        int addNetwork = mWifiManager.addNetwork(mTargetConfig);
        boolean enableNetwork = mWifiManager.enableNetwork(addNetwork, true);
        if (enableNetwork) {
            mCurrentState = WifiState.TryConnect;
            String config = mWifiManager.getConnectionInfo().getSSID();
            if (config != null && config.equals(mTargetConfig.SSID)
                    && mFragmentListener != null) {
                mCurrentState = WifiState.Connecting;
                tryConfirm();
                mHandler.removeCallbacks(mConfirmTimeout);
                mHandler.postDelayed(mConfirmTimeout, 15000);
            }
        }
    }

    /**
     * parseResult posts this 200 ms after each undecided result, which repeats the request until a
     * decision arrives or mConfirmTimeout fires.
     */
    private final Runnable mConfirmRunnable = new Runnable() {
        @Override
        public void run() {
            tryConfirm();
        }
    };

    /**
     * Ends the confirmation loop: it stops every loading indicator, shows the refusal toast,
     * cancels the running task and drops any pending retry.
     */
    private final Runnable mConfirmTimeout = new Runnable() {
        @Override
        public void run() {
            stopBallAnimator();
            Toast.makeText(mContext, R.string.refuse_connect,
                    Toast.LENGTH_SHORT).show();
            if (mConfirmTast != null) {
                mConfirmTast.cancel(true);
                mConfirmTast = null;
            }
            mHandler.removeCallbacks(mConfirmRunnable);
        }
    };

    private ConfirmTask mConfirmTast;

    /**
     * Keeps at most one task: any earlier one is cancelled before a new one starts on the thread
     * pool, so its result never reaches parseResult.
     */
    private void tryConfirm() {
        if (mConfirmTast != null) {
            mConfirmTast.cancel(true);
            mConfirmTast = null;
        }
        mConfirmTast = new ConfirmTask(ConnectFragment.this);
        mConfirmTast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the fragment weakly so a slow request does not keep it alive.
     */
    private static class ConfirmTask extends AsyncTask<Void, Void, TastResult> {
        private final WeakReference<ConnectFragment> mReference;

        public ConfirmTask(ConnectFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }

        /**
         * Fetches the confirm page and parses it as HTML. The result starts as retry = true and
         * accept = false, so a collected fragment, an exception or a page with no decisive element
         * all lead to another attempt. Example: a device name "My Phone" gives CONFIRM_URI +
         * "/My+Phone", because URLEncoder turns spaces into '+'.
         */
        @Override
        protected TastResult doInBackground(Void... params) {
            TastResult result = new TastResult();
            ConnectFragment connect = mReference.get();
            if (connect != null) {
                try {
                    String confirmUri = CONFIRM_URI
                            + "/"
                            + URLEncoder.encode(
                                    Configuration.getDeviceName(connect
                                            .getActivity()), "utf-8");
                    Document doc = null;
                    doc = Jsoup.connect(confirmUri).get();
                    if (doc != null) {
                        // The first "confirm" element reading "true" or "false" decides; otherwise keep retrying
                        Elements times = doc.getElementsByClass("confirm");
                        for (Element e : times) {
                            if ("false".equals(e.text())) {
                                result.retry = false;
                                return result;
                            } else if ("true".equals(e.text())) {
                                result.retry = false;
                                result.accept = true;
                                return result;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The exception is only printed, so the default retry result is returned.
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(TastResult result) {
            // Runs on the main thread, and only if the task was not cancelled.
            ConnectFragment connect = mReference.get();
            if (connect != null) {
                connect.parseResult(result);
            }
        };
    }

    /**
     * Three outcomes: accept (accept true, retry false), refuse (both false), and the default
     * undecided result (retry true).
     */
    private static class TastResult {
        public boolean accept = false;
        public boolean retry = true;
    }

    /**
     * Accept stops the indicators and hands over to the listener; undecided schedules another
     * request in 200 ms; refuse stops the retries and the indicators and shows a toast. The
     * confirm timeout stays posted after accept or refuse.
     */
    public void parseResult(TastResult result) {
        if (result.accept) {
            stopBallAnimator();
            mFragmentListener.switchDownload();
        } else if (result.retry) {
            mHandler.removeCallbacks(mConfirmRunnable);
            mHandler.postDelayed(mConfirmRunnable, 200);
        } else {
            mHandler.removeCallbacks(mConfirmRunnable);
            stopBallAnimator();
            Toast.makeText(mContext, R.string.refuse_connect,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only children tagged with a WifiConfiguration are icons from add2ContainerView; each has a
     * loading indicator that is stopped and hidden.
     */
    private void stopBallAnimator() {
        for (int j = 0; j < mServerContainer.getChildCount(); j++) {
            final View child = mServerContainer.getChildAt(j);
            if (child.getTag() == null
                    || (!(child.getTag() instanceof WifiConfiguration))) {
                continue;
            }
            BallPulseIndicator myball = (BallPulseIndicator) child
                    .findViewById(R.id.connect_icon_loading);
            myball.stopAnimation();
            myball.setVisibility(View.GONE);
        }
    }

    private void initViews(View rootView) {
        mServerContainer = (ViewGroup) rootView
                .findViewById(R.id.server_container);
        mScanView = (RadarScanView) rootView.findViewById(R.id.scan_view);
        // The radar starts spinning as soon as the view is created, before Wi-Fi is on.
        mScanView.startScan();
        mConnectToast = (TextView) rootView.findViewById(R.id.connect_toast);
        mResultToast = (TextView) rootView.findViewById(R.id.result_toast);
        mSearchAgain = (TextView) rootView.findViewById(R.id.search_again);
    }

    private void updateVisible(boolean value) {
        if (value) {
            mSearchAgain.setVisibility(View.VISIBLE);
            mResultToast.setVisibility(View.VISIBLE);
        } else {
            mSearchAgain.setVisibility(View.GONE);
            mResultToast.setVisibility(View.GONE);
        }
    }

    /**
     * Called only after the remote side answers "true".
     */
    public interface ConnectListener {
        public void switchDownload();
    }

    private ConnectListener mFragmentListener;

    /**
     * Ending the previous set first snaps its views to their final values. Every animator sets
     * both its start and end value, so the values are absolute. Enter moves the views up 51 or
     * 33 px and fades the result text in. Exit reverses this, and only hides the views once the
     * exit animation has ended.
     */
    protected void startAnimator(final boolean isEnter) {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        mAnimatorSet = new AnimatorSet();
        List<Animator> resultAnimator = new ArrayList<Animator>();
        ObjectAnimator conAnimator = ObjectAnimator.ofFloat(mServerContainer,
                View.TRANSLATION_Y,
                isEnter ? new float[] { 0, -51 } : new float[] { -51, 0 });
        conAnimator.setStartDelay(isEnter ? 0 : 0);
        conAnimator.setDuration(200);
        resultAnimator.add(conAnimator);

        ObjectAnimator searchAnimator = ObjectAnimator.ofFloat(mSearchAgain,
                View.TRANSLATION_Y,
                isEnter ? new float[] { 0, -51 } : new float[] { -51, 0 });
        searchAnimator.setStartDelay(isEnter ? 0 : 0);
        searchAnimator.setDuration(200);
        resultAnimator.add(searchAnimator);

        ObjectAnimator textTransAnimator = ObjectAnimator.ofFloat(mResultToast,
                View.TRANSLATION_Y,
                isEnter ? new float[] { 0, -33 } : new float[] { -33, 0 });
        textTransAnimator.setStartDelay(isEnter ? 0 : 0);
        textTransAnimator.setDuration(200);
        resultAnimator.add(textTransAnimator);

        ObjectAnimator textTransAnimator2 = ObjectAnimator.ofFloat(mConnectToast,
                View.TRANSLATION_Y,
                isEnter ? new float[] { 0, -33 } : new float[] { -33, 0 });
        textTransAnimator2.setStartDelay(isEnter ? 0 : 0);
        textTransAnimator2.setDuration(200);
        resultAnimator.add(textTransAnimator2);

        ObjectAnimator textFadeAnimator = ObjectAnimator.ofFloat(mResultToast,
                View.ALPHA, isEnter ? new float[] { 0, 1 } : new float[] { 1, 0 });
        textFadeAnimator.setDuration(200);
        textFadeAnimator.setStartDelay(isEnter ? 0 : 0);
        resultAnimator.add(textFadeAnimator);

        ObjectAnimator textTransAnimator1 = ObjectAnimator.ofFloat(mResultToast,
                View.ALPHA, isEnter ? new float[] { 0, 1 } : new float[] { 1, 0 });
        textTransAnimator1.setDuration(200);
        textTransAnimator1.setStartDelay(isEnter ? 0 : 0);
        resultAnimator.add(textTransAnimator1);

        mAnimatorSet.playTogether(resultAnimator);
        if (!isEnter) {
            mAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // isEnter is false on this path, so this hides the button and result text
                    // after the exit animation.
                    updateVisible(isEnter);
                    mAnimatorSet.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
        }
        mAnimatorSet.start();
    }
}
