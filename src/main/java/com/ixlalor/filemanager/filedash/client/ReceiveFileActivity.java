/*
 * Hosts a file-receiving screen that shows one of two fragments in the same container and swaps
 * between them through callbacks. onCreate saves the current mobile-data state to preferences. It
 * then shows the download fragment when the launching intent carries the download extra and Wi-Fi
 * is on, and the connect fragment otherwise. The connect fragment's onConnected switches to
 * downloading, and the download fragment's onRetry switches back. onDestroy writes the saved
 * mobile-data state back while ShareNetworkUtils reports a download.
 */
package com.ixlalor.filemanager.filedash.client;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import app.annotation.GestureTransparent;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.ShareNetworkUtils;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.widget.actionbar.Toolbar;

@GestureTransparent(transparentGestureButton = true)
public class ReceiveFileActivity extends BaseFragmentActivity {

    private ReceiveFileDownloadFragment downloadFragment;
    private ReceiveConnectFragment connectFragment;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    /**
     * Defaults to the connect step, and only checkDownloadIntent can clear it.
     */
    private boolean showConnect = true;

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    private void checkDownloadIntent(Intent intent) {
        // Skipping the connect step needs both the boolean extra "download" set to true and Wi-Fi
        // currently enabled.
        if (intent.getBooleanExtra("download", false)
                && wifiManager.isWifiEnabled()) {
            showConnect = false;
        }
    }

    /**
     * The mobile-data state is written back from the value recorded in onCreate, but only when
     * ShareNetworkUtils.isDownloading() is true.
     */
    private void releasePhoneListener() {
        if (ShareNetworkUtils.isDownloading()) {
            HiddenApiCompat.setMobileDataEnabled(telephonyManager, SharePreferenceUtil.isPhoneDataEnabled(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.la_receivefile_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        setupActionBar();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The state is recorded before either fragment is shown, so releasePhoneListener can
        // restore it later.
        SharePreferenceUtil.setPhoneDataEnabled(this, HiddenApiCompat.isMobileDataEnabled(telephonyManager));
        Intent intent = getIntent();
        // A null intent leaves showConnect true, so the connect fragment is shown.
        if (intent != null) {
            checkDownloadIntent(intent);
        }
        if(showConnect){
            showConnectFragment();
        } else {
            showDownloadFragment();
        }
    }

    @Override
    protected void onDestroy() {
        releasePhoneListener();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, and the return value still comes from the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private final ReceiveConnectFragment.ConnectCallback downloadSwitchListener = new ReceiveConnectFragment.ConnectCallback() {
        @Override
        public void onConnected() {
            Logger.logErrorText("switchDownload()");
            showDownloadFragment();
        }
    };

    private final ReceiveFileDownloadFragment.RetryListener connectSwitchListener = new ReceiveFileDownloadFragment.RetryListener() {
        @Override
        public void onRetry() {
            Logger.logErrorText("switchConnect()");
            showConnectFragment();
        }
    };

    private void showConnectFragment() {
        // Returns without touching fragments once the activity is finishing or destroyed, which a
        // late callback could otherwise reach.
        if (isFinishing() || isDestroyed()) return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // Reuses a fragment already registered under this tag, such as one restored after
        // recreation, and only replaces the container's content when none exists.
        connectFragment = (ReceiveConnectFragment) fm.findFragmentByTag("connect_fragment");
        if (connectFragment == null) {
            connectFragment = new ReceiveConnectFragment();
            trans.replace(R.id.receivefile_content, connectFragment, "connect_fragment");
        }
        // Runs on every call, for new and found fragments alike, so a fragment found by tag also
        // receives this activity's managers and switch callback.
        connectFragment.setDependencies(wifiManager, telephonyManager, downloadSwitchListener);
        // commitAllowingStateLoss lets the switch happen even after state has been saved.
        // executePendingTransactions then applies it at once, so the fragment is in place before
        // this method returns.
        trans.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    private void showDownloadFragment() {
        if (isFinishing() || isDestroyed()) return;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        downloadFragment = (ReceiveFileDownloadFragment) fm.findFragmentByTag("download_fragment");
        if (downloadFragment == null) {
            downloadFragment = new ReceiveFileDownloadFragment();
            trans.replace(R.id.receivefile_content, downloadFragment, "download_fragment");
        }
        // Same pattern as showConnectFragment, except that the retry callback leads back to the
        // connect step.
        downloadFragment.setManagers(wifiManager, telephonyManager, connectSwitchListener);
        trans.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
