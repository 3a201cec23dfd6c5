/*
 * Finds nearby hotspots whose SSID contains "FD-", shows each one as a tappable icon at a random
 * spot, joins the one tapped and asks the server there to confirm this client. onCreateView
 * registers a Wi-Fi broadcast receiver and turns Wi-Fi on. Either the enabled broadcast or Wi-Fi
 * already being on starts a scan loop that repeats every 10 s until a 45 s timeout shows the
 * result text. Tapping a server adds and enables an open network. Once the connection is seen, a
 * background HTTP check repeats every 200 ms until the server answers, and then
 * ConnectCallback.onConnected fires. All timers run on one main-thread Handler and are cleared in
 * onDestroyView.
 */
package com.ixlalor.filemanager.filedash.client;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.share.HotspotAddressUtils;
import com.ixlalor.filemanager.share.WifiApManager;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.widget.OPToast;
import com.ixlalor.lib.widget.button.OPButton;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import org.jsoup.Jsoup;

public class ReceiveConnectFragment extends Fragment {

  /**
   * The scan loop ends early after three startScan failures in a row.
   */
  private static final int MAX_SCAN_RETRY_COUNT = 3;
  /**
   * Delays in milliseconds: total scan time, rescan period, connect timeout, pause between confirm
   * attempts, and confirm timeout.
   */
  private static final int SCAN_TIMEOUT_INTERVAL = 45000;
  private static final int RE_SCAN_INTERVAL = 10000;
  private static final int CONNECT_TIMEOUT_INTERVAL = 15000;
  private static final int CONFIRM_RETRY_INTERVAL = 200;
  private static final int CONFIRM_TIMEOUT_INTERVAL = 30000;

  private RadarScanView radarView;

  private TextView connectToast;
  private TextView resultToast;

  private OPButton searchAgainButton;
  private ViewGroup serverContainer;

  private ConnectCallback callback;

  private WifiApManager serverHelper;
  private int[] iconIds;
  private WifiManager wifiManager;
  private TelephonyManager telephonyManager;
  private Context context;
  private int scanRetryCount = 0;

  /**
   * Networks already shown as server icons in the current scan session, with SSIDs in quoted form.
   * Used to skip duplicates across rescans.
   */
  private List<WifiConfiguration> foundConfigs = new ArrayList<>();

  private final WifiStateReceiver wifiReceiver = new WifiStateReceiver(this);
  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable scanTimeoutRunnable = new Runnable() {
    @Override public void run() {
      onScanTimeout();
    }
  };

  private final Runnable scanRunnable = new Runnable() {
    @Override public void run() {
      scanWifi();
    }
  };

  private final Runnable connectRunnable = new Runnable() {
    @Override public void run() {
      connectToWifi();
    }
  };
  /**
   * Connection progress: Unenable until Wi-Fi is on, Enable once it is, TryConnect after
   * enableNetwork succeeds, Connecting once the joined SSID matches, and Connected while
   * confirmation is pending.
   */
  private ConnectState state = ConnectState.Unenable;
  /**
   * Set by startScanning and not cleared in this class. As a result, onWifiDisabled ignores
   * broadcasts only until the first scan starts.
   */
  private boolean scanning = false;
  private AnimatorSet animatorSet;

  public void setDependencies(WifiManager wifiManager, TelephonyManager telephonyManager,
      ConnectCallback callback) {
    this.wifiManager = wifiManager;
    this.callback = callback;
    this.telephonyManager = telephonyManager;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /**
   * With showResult true, both text views slide up 33 px and the result text fades in. With false,
   * they slide back, the text fades out, and the search button and result text are hidden when the
   * set ends. Ending the previous set first snaps its views to their final values and runs its
   * hide listener if it had one.
   */
  protected void animateResultViews(boolean showResult) {
    if (animatorSet != null) {
      animatorSet.end();
    }
    animatorSet = new AnimatorSet();
    final List<Animator> animators = new ArrayList<>();

    ObjectAnimator resultTextAnimator =
        ObjectAnimator.ofFloat(resultToast, View.TRANSLATION_Y, showResult ? 0f : -33f,
            showResult ? -33f : 0f);
    resultTextAnimator.setStartDelay(0);
    resultTextAnimator.setDuration(200);
    animators.add(resultTextAnimator);

    ObjectAnimator connectToastAnimator =
        ObjectAnimator.ofFloat(connectToast, View.TRANSLATION_Y, showResult ? 0f : -33f,
            showResult ? -33f : 0f);
    connectToastAnimator.setStartDelay(0);
    connectToastAnimator.setDuration(200);
    animators.add(connectToastAnimator);

    ObjectAnimator resultToastAppear =
        ObjectAnimator.ofFloat(resultToast, View.ALPHA, showResult ? 0 : 1, showResult ? 1 : 0);
    resultToastAppear.setDuration(200);
    resultToastAppear.setStartDelay(0);
    animators.add(resultToastAppear);

    ObjectAnimator resultToastDisappear =
        ObjectAnimator.ofFloat(resultToast, View.ALPHA, showResult ? 0 : 1, showResult ? 1 : 0);
    resultToastDisappear.setDuration(200);
    resultToastDisappear.setStartDelay(0);
    animators.add(resultToastDisappear);
    animatorSet.playTogether(animators);

    // The listener is added only when hiding, so a show animation never hides the buttons it just
    // made visible. It removes itself so that it runs once.
    if (!showResult) {
      animatorSet.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
        }

        @Override public void onAnimationEnd(Animator animation) {
          setButtonsVisible(false);
          animatorSet.removeAllListeners();
        }

        @Override public void onAnimationCancel(Animator animation) {
        }

        @Override public void onAnimationRepeat(Animator animation) {
        }
      });
    }
    animatorSet.start();
  }

  /**
   * Builds an open network entry with no key management and the SSID wrapped in double quotes.
   * That quoted form is what processScanResults and WifiInfo.getSSID() comparisons use.
   */
  private WifiConfiguration createConfiguration(String ssid, String bssid) {
    WifiConfiguration config = new WifiConfiguration();
    config.allowedAuthAlgorithms.clear();
    config.allowedGroupCiphers.clear();
    config.allowedKeyManagement.clear();
    config.allowedPairwiseCiphers.clear();
    config.allowedProtocols.clear();
    config.SSID = "\"" + ssid + "\"";
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    return config;
  }

  private void showDisabledMessage() {
    resultToast.setText(R.string.result_disable_toast);
  }

  private void addServerView(WifiConfiguration config) {
    final View itemView =
        LayoutInflater.from(context).inflate(R.layout.la_receivefile_connect_sever_itemview, null);
    ImageView iconView = (ImageView) itemView.findViewById(R.id.server_icon);
    // Picks one of the ten icons from the SSID hash, so a server keeps the same icon across scans.
    // Math.abs(Integer.MIN_VALUE) stays negative, hence the guard. Example: a hash of -23 gives 23
    // % 10 = 3.
    int iconId = config.SSID.hashCode() == Integer.MIN_VALUE ? 0 : Math.abs(config.SSID.hashCode()) % 10;
    iconView.setImageResource(iconIds[iconId]);

    TextView nameView = (TextView) itemView.findViewById(R.id.server_name);
    nameView.setText(config.SSID.replace("\"", ""));

    int parentWidth = serverContainer.getWidth();
    int parentHeight = serverContainer.getHeight();
    // Before the container is laid out its size is zero, so the panel size is read from dimension
    // resources instead.
    if (parentWidth == 0 || parentHeight == 0) {
      parentWidth = context.getResources().getDimensionPixelSize(R.dimen.server_panel_width);
      parentHeight = context.getResources().getDimensionPixelSize(R.dimen.server_panel_height);
    }
    int widthSpec;
    int heightSpec;

    widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.UNSPECIFIED);
    heightSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.UNSPECIFIED);
    // Measured with UNSPECIFIED so the item reports its natural size. The random margins below
    // subtract that size to keep the item within the panel.
    itemView.measure(widthSpec, heightSpec);

    // Place the item at a random position inside the container
    int posX = (int) (Math.random() * (parentWidth - itemView.getMeasuredWidth()));
    int posY = (int) (Math.random() * (parentHeight - itemView.getMeasuredHeight()));
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(posX, posY, 0, 0);
    // The tag marks this view as a server item for resetConnectingViews and hands the config to
    // the click listener.
    itemView.setTag(config);

    serverContainer.addView(itemView, params);

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Object tag = v.getTag();
        // Shows the spinner on this item and records the target in pendingConfig. It turns mobile
        // data off if the preference says it is on, then joins the network.
        if (tag != null && tag instanceof WifiConfiguration) {
          BallPulseIndicator progressView =
              (BallPulseIndicator) itemView.findViewById(R.id.connect_icon_loading);
          progressView.setVisibility(View.VISIBLE);
          progressView.startAnimation();
          pendingConfig = (WifiConfiguration) tag;
          disableMobileDataIfNeeded();
          connectToWifi();
        }
      }
    });
  }

  private void setButtonsVisible(boolean visible) {
    searchAgainButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    resultToast.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void setupSearchButton() {
    searchAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Restarts the radar, hides the result views and repeats the Wi-Fi enable and scan
        // sequence.
        radarView.startScan();
        animateResultViews(false);
        enableWifiAndScan();
      }
    });
  }

  private void bindViews(View view) {
    serverContainer = (ViewGroup) view.findViewById(R.id.server_container);
    radarView = (RadarScanView) view.findViewById(R.id.scan_view);
    radarView.startScan();
    connectToast = (TextView) view.findViewById(R.id.connect_toast);
    resultToast = (TextView) view.findViewById(R.id.result_toast);
    searchAgainButton = (OPButton) view.findViewById(R.id.search_again);
  }

  private void initData() {
    serverHelper = new WifiApManager(context, null);
    iconIds = new int[] {
        R.drawable.ic_server_icon_01, R.drawable.ic_server_icon_02, R.drawable.ic_server_icon_03,
        R.drawable.ic_server_icon_04, R.drawable.ic_server_icon_05, R.drawable.ic_server_icon_06,
        R.drawable.ic_server_icon_07, R.drawable.ic_server_icon_08, R.drawable.ic_server_icon_09,
        R.drawable.ic_server_icon_10
    };
  }

  /**
   * Stores the SSID in use when the view is created, before enableWifiAndScan can change networks.
   * Nothing is stored while Wi-Fi is off.
   */
  private void saveConnectedSsid() {
    FragmentActivity activity = getActivity();
    if (activity != null && wifiManager.isWifiEnabled()) {
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo != null) {
        SharePreferenceUtil.setClientSsid(activity, wifiInfo.getSSID());
      }
    }
  }

  private void registerWifiReceiver() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    context.registerReceiver(wifiReceiver, intentFilter);
  }

  /**
   * Switches mobile data off through HiddenApiCompat, only when the stored preference reports it
   * as on.
   */
  private void disableMobileDataIfNeeded() {
    if (SharePreferenceUtil.isPhoneDataEnabled(getActivity())) {
      HiddenApiCompat.setMobileDataEnabled(telephonyManager, false);
    }
  }

  /**
   * The network chosen by the last tap. connectToWifi and onWifiConnected compare its quoted SSID
   * with the current connection.
   */
  private WifiConfiguration pendingConfig = null;

  private void processScanResults() {
    // Reads whatever results the system holds now and shows each new "FD-" SSID once per scan
    // session. A saved configuration with the same quoted SSID is reused when one exists;
    // otherwise a new open one is created.
    List<ScanResult> scanResults = wifiManager.getScanResults();
    if (scanResults == null) {
      return;
    }
    for (ScanResult result : scanResults) {
      // Only networks whose SSID contains "FD-" are listed as servers
      if (result.SSID.contains("FD-")) {
        boolean found = false;
        for (WifiConfiguration config : foundConfigs) {
          if (config.SSID.equals("\"" + result.SSID + "\"")) {
            found = true;
          }
        }
        if (!found) {
          // Without fine-location permission the rest of the list is dropped for this pass. The
          // next rescan tries again.
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
            return;
          }
          List<WifiConfiguration> oldConfigs = wifiManager.getConfiguredNetworks();
          boolean oldMatch = false;
          for (WifiConfiguration config : oldConfigs) {
            if (config.SSID.equals("\"" + result.SSID + "\"")) {
              foundConfigs.add(config);
              addServerView(config);
              oldMatch = true;
              break;
            }
          }
          if (!oldMatch) {
            WifiConfiguration config = createConfiguration(result.SSID, result.BSSID);
            if (config != null) {
              foundConfigs.add(config);
              addServerView(config);
            }
          }
        }
      }
    }
  }

  /**
   * Holds the fragment weakly, so a broadcast that arrives after the fragment is collected does
   * nothing. Wi-Fi enabled starts a fresh scan. Any other Wi-Fi state, including a missing extra
   * read as 0, goes to onWifiDisabled. A CONNECTED network state goes to onWifiConnected.
   */
  private static class WifiStateReceiver extends BroadcastReceiver {
    private final WeakReference<ReceiveConnectFragment> activityRef;

    public WifiStateReceiver(ReceiveConnectFragment activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override public void onReceive(Context context, Intent intent) {
      if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
        ReceiveConnectFragment server = activityRef.get();
        if (state == WifiManager.WIFI_STATE_ENABLED) {
          Logger.logErrorText("Wifi enabled");

          if (server != null) {
            server.setState(ConnectState.Enable);
            server.startScanning();
          }
        } else {
          Logger.logErrorText("Wifi not enabled");
          if (server != null) {
            server.onWifiDisabled();
          }
        }
      } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
        Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (parcelable != null) {
          NetworkInfo networkInfo = (NetworkInfo) parcelable;
          ReceiveConnectFragment server = activityRef.get();
          if (networkInfo.getState() == NetworkInfo.State.CONNECTED && server != null) {
            server.onWifiConnected();
          }
        }
      }
    }
  }

  /**
   * Clears earlier results and views, scans at once, and restarts the 45 s timeout so that
   * repeated starts do not stack timers.
   */
  private void startScanning() {
    foundConfigs.clear();
    serverContainer.removeAllViews();
    scanning = true;
    scanWifi();
    handler.removeCallbacks(scanTimeoutRunnable);
    handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_INTERVAL);
  }

  /**
   * Only children tagged with a config are server items. Each one has its spinner stopped and
   * hidden.
   */
  private void resetConnectingViews() {
    int count = serverContainer.getChildCount();
    for (int index = 0; index < count; index++) {
      View child = serverContainer.getChildAt(index);
      if (child.getTag() != null && child.getTag() instanceof WifiConfiguration) {
        BallPulseIndicator progressView =
            (BallPulseIndicator) child.findViewById(R.id.connect_icon_loading);
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops rescanning and shows the search-again button with the result text. The scanning flag
   * stays set.
   */
  private void onScanTimeout() {
    handler.removeCallbacks(scanRunnable);
    radarView.resetRotation();
    setButtonsVisible(true);
    animateResultViews(true);
    updateResultText();
  }

  /**
   * Drops everything from the current scan, returns state to Unenable and shows the disabled
   * message.
   */
  private void onWifiDisabled() {
    if (!scanning) {
      return;
    }
    handler.removeCallbacks(scanRunnable);
    handler.removeCallbacks(scanTimeoutRunnable);
    radarView.resetRotation();
    serverContainer.removeAllViews();
    foundConfigs.clear();
    state = ConnectState.Unenable;
    setButtonsVisible(true);
    animateResultViews(true);
    showDisabledMessage();
  }

  /**
   * Acts only while a join is under way. From TryConnect it moves to Connecting when the joined
   * SSID equals pendingConfig's. From Connecting, with a callback set, it becomes Connected,
   * starts the server check and allows 30 s for confirmation. A connection to another network
   * leaves TryConnect unchanged, and a repeat broadcast while Connected does nothing.
   */
  private void onWifiConnected() {
    if (state != ConnectState.Connecting && state != ConnectState.Connected
        && state != ConnectState.TryConnect) {
      return;
    }

    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    String ssid = wifiInfo == null ? null : wifiInfo.getSSID();

    if (state == ConnectState.TryConnect) {
      if (ssid != null && ssid.equals(pendingConfig.SSID)) {
        state = ConnectState.Connecting;
      }
    }

    if (state == ConnectState.Connecting) {
      if (callback != null) {
        state = ConnectState.Connected;
        startServerCheck();
        handler.removeCallbacks(connectTimeoutRunnable);
        handler.postDelayed(connectTimeoutRunnable, CONFIRM_TIMEOUT_INTERVAL);
      }
    }
  }

  private ServerCheckTask checkTask;

  /**
   * Cancels any running check so only one is in flight. It also clears the cached hotspot address
   * so the URL is built from the network just joined.
   */
  private void startServerCheck() {
    if (checkTask != null) {
      checkTask.cancel(true);
      checkTask = null;
    }
    HotspotAddressUtils.clearCachedAddress();
    checkTask = new ServerCheckTask(this);
    checkTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
  }

  /**
   * The defaults mean retry: a failed request, or a page without a decision, is tried again.
   */
  private static class ServerCheckResult {
    public boolean confirmed = false;
    public boolean retry = true;
  }

  private static String buildConfirmUrl(Context activity) {
    String address = "http://" + HotspotAddressUtils.getWifiIpAddress(activity);
    return address + ":5678" + "/client/confirm";
  }

  private static class ServerCheckTask extends AsyncTask<Void, Void, ServerCheckResult> {

    private final WeakReference<ReceiveConnectFragment> fragmentRef;

    public ServerCheckTask(ReceiveConnectFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Runs off the main thread. The first element of class "confirm" whose text is "true" or
     * "false" decides the result; other texts are skipped. Any exception, including a network
     * failure, is printed and leaves the default retry result.
     */
    @Override protected ServerCheckResult doInBackground(Void... voids) {
      ServerCheckResult result = new ServerCheckResult();
      ReceiveConnectFragment fragment = fragmentRef.get();
      if (fragment != null) {
        try {
          FragmentActivity activity = fragment.getActivity();
          // The literal text "null" is sent when there is no activity or no device name.
          String deviceName = activity == null ? "null"
              : HotspotAddressUtils.getDeviceName(fragment.getActivity());
          Element document = Jsoup.connect(buildConfirmUrl(fragment.getContext()) + "/"
              + URLEncoder.encode(deviceName != null ? deviceName : "null", "utf-8")).get();
          if (document != null) {
            for (Element element : document.getElementsByClass("confirm")) {
              if ("false".equals(element.text())) {
                result.retry = false;
                break;
              } else if ("true".equals(element.text())) {
                result.retry = false;
                result.confirmed = true;
                break;
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return result;
    }

    /**
     * Runs on the main thread and is skipped if the fragment has been collected.
     */
    @Override protected void onPostExecute(ReceiveConnectFragment.ServerCheckResult result) {
      ReceiveConnectFragment fragment = fragmentRef.get();
      if (fragment != null) {
        fragment.onCheckResult(result);
      }
    }
  }

  /**
   * Confirmed stops the timeout, clears the spinners and reports the connection. Retry tries again
   * after 200 ms until connectTimeoutRunnable stops it. Refused cancels both timers and shows the
   * refusal toast. A check starts only when callback is non-null, so onConnected has a target.
   */
  public void onCheckResult(ServerCheckResult result) {
    if (result.confirmed) {
      handler.removeCallbacks(connectTimeoutRunnable);
      resetConnectingViews();
      callback.onConnected();

    } else {
      if (result.retry) {
        handler.removeCallbacks(startCheckRunnable);
        handler.postDelayed(startCheckRunnable, CONFIRM_RETRY_INTERVAL);
      } else {
        handler.removeCallbacks(startCheckRunnable);
        handler.removeCallbacks(connectTimeoutRunnable);
        resetConnectingViews();
        Toast.makeText(context, R.string.refuse_connect, Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  private final Runnable startCheckRunnable = new Runnable() {
    @Override public void run() {
      startServerCheck();
    }
  };

  /**
   * Fires when confirmation takes too long: 15 s from connectToWifi or 30 s from onWifiConnected.
   * It clears the spinners, shows the refusal toast, and stops the running check and any pending
   * retry.
   */
  private final Runnable connectTimeoutRunnable = new Runnable() {
    @Override public void run() {
      resetConnectingViews();
      Toast.makeText(context, R.string.refuse_connect, Toast.LENGTH_SHORT).show();
      if (checkTask != null) {
        checkTask.cancel(true);
        checkTask = null;
      }
      handler.removeCallbacks(startCheckRunnable);
    }
  };

  /**
   * Adds pendingConfig and asks the system to switch to it. If the device is already on that SSID,
   * the check starts at once with a 15 s limit. Otherwise the network-state broadcast carries on
   * in onWifiConnected. A failed enable clears the spinners and shows a failure toast.
   */
  private void connectToWifi() {
    int netId = wifiManager.addNetwork(pendingConfig);
    boolean enabled = wifiManager.enableNetwork(netId, true);
    if (enabled) {
      state = ConnectState.TryConnect;
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
      if (ssid != null && ssid.equals(pendingConfig.SSID)) {
        if (callback != null) {
          state = ConnectState.Connecting;
          startServerCheck();
          handler.removeCallbacks(connectTimeoutRunnable);
          handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_INTERVAL);
        }
      }
    } else {
      resetConnectingViews();
      OPToast.makeText(context, R.string.msgs_failure, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Turns off the device's own hotspot if it is on. After 500 ms it either enables Wi-Fi, leaving
   * the scan to the enabled broadcast, or scans directly when Wi-Fi is already on.
   */
  private void enableWifiAndScan() {
    if (serverHelper.isWifiApEnabled()) {
      serverHelper.stopTethering();
    }
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (!wifiManager.isWifiEnabled()) {
          wifiManager.setWifiEnabled(true);
        } else {
          startScanning();
        }
      }
    }, 500);
  }

  /**
   * Failures are counted, and the next attempt is scheduled 10 s later. Example: fail, fail, fail
   * reschedules twice, then resets the count and stops on the third. A success reads the results
   * and resets the count.
   */
  private void scanWifi() {
    boolean success = wifiManager.startScan();
    if (!success) {
      scanRetryCount++;
      if (scanRetryCount >= MAX_SCAN_RETRY_COUNT) {
        scanRetryCount = 0;
        return;
      }
    } else {
      processScanResults();
      scanRetryCount = 0;
    }
    handler.removeCallbacks(scanRunnable);
    handler.postDelayed(scanRunnable, RE_SCAN_INTERVAL);
  }

  @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
      Bundle bundle) {
    // Views and icons must exist before any scan result adds a server view. The receiver is
    // registered before Wi-Fi is turned on so the enabled broadcast is not missed, and the current
    // SSID is saved before networks change.
    View view = layoutInflater.inflate(R.layout.la_receivefile_connect_fragment, null);
    bindViews(view);
    initData();
    setupSearchButton();
    registerWifiReceiver();
    saveConnectedSsid();
    enableWifiAndScan();
    return view;
  }

  private void unregisterWifiReceiver() {
    context.unregisterReceiver(wifiReceiver);
  }

  @Override public void onDestroyView() {
    unregisterWifiReceiver();
    if (animatorSet != null) {
      animatorSet.end();
    }
    if (checkTask != null) {
      checkTask.cancel(true);
      checkTask = null;
    }
    handler.removeCallbacks(connectRunnable);
    handler.removeCallbacks(scanTimeoutRunnable);
    handler.removeCallbacks(scanRunnable);
    handler.removeCallbacks(startCheckRunnable);
    handler.removeCallbacks(connectTimeoutRunnable);
    // Also drops the unnamed delayed runnable from enableWifiAndScan, which has no field to remove
    // it by.
    handler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  private void setState(ConnectState connectState) {
    this.state = connectState;
  }

  /**
   * No servers found gives the timeout text; otherwise the text is cleared.
   */
  private void updateResultText() {
    int count = foundConfigs.size();
    if (count == 0) {
      resultToast.setText(R.string.result_timeout_toast);
    } else {
      resultToast.setText(null);
    }
  }

  public interface ConnectCallback {
    void onConnected();
  }

  public enum ConnectState {
    Unenable,
    Enable,
    TryConnect,
    Connecting,
    Connected
  }
}
