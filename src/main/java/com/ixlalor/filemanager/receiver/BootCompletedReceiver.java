/*
 * On each broadcast it receives, checks whether the saved flag from
 * SharePreferenceUtil.isApOpenedByFileDash is set and, if so, runs a background task that stops
 * any running hotspot, may restart it with the saved server name and password, and clears the
 * saved state. The receiver then disables its own component, but only while SafeBoxMigrator
 * reports no pending migration; otherwise it stays enabled.
 */
package com.ixlalor.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.safebox.database.SafeBoxMigrator;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.share.WifiApManager;

import java.lang.ref.WeakReference;

public class BootCompletedReceiver extends BroadcastReceiver {

    public static void setReceiverEnabled(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context, BootCompletedReceiver.class);
        // Enabling always applies; disabling is skipped while migration is still needed.
        // DONT_KILL_APP keeps the running process alive through the change.
        if(enabled) {
            context.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }else if(!SafeBoxMigrator.needsMigration(context)) {
            context.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The cleanup runs for any delivered action; only the self-disable below is limited to
        // boot completion.
        if (SharePreferenceUtil.isApOpenedByFileDash(context)) {
            new BootCleanupTask(context, new WifiApManager(context, null))
                    .executeOnExecutor(FilemanagerApplication.defaultExecutor);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if(!SafeBoxMigrator.needsMigration(context)) {
                setReceiverEnabled(context, false);
            }
        }
    }

    private static class BootCleanupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak so the task does not keep the context alive; once it is gone, only the tethering
         * stop happens.
         */
        private final WeakReference<Context> mContextRef;
        private final WifiApManager state;

        public BootCleanupTask(Context context, WifiApManager state) {
            this.state = state;
            mContextRef = new WeakReference<>(context);
        }

        /**
         * Starts the hotspot only if it is not already on; an empty password becomes null.
         */
        private void refreshEntry(String ssid, String password, boolean wasWifiEnabled) {
            if (!this.state.isWifiApEnabled()) {
                this.state.configAndStartWifiAp(ssid, TextUtils.isEmpty(password) ? null : password, false);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = mContextRef.get();
            boolean isWifiApEnabled = this.state.isWifiApEnabled();
            if (isWifiApEnabled) {
                this.state.stopTethering();
            }
            if (context != null) {
                String serverApName = SharePreferenceUtil.getServerApName(context);
                String serverApPwd = SharePreferenceUtil.getServerApPassword(context);
                String deviceName = "FD-" + SharePreferenceUtil.getApName(context);

                // Example: with getApName returning "Phone", the configured name checked is
                // "FD-Phone"; the restart happens only if that configuration exists and a server
                // name was saved.
                if (state.isApConfigured(deviceName) && !TextUtils.isEmpty(serverApName)) {
                    refreshEntry(serverApName, serverApPwd, isWifiApEnabled);
                    // The second refreshEntry after a 3 second pause starts the hotspot again if
                    // the first did not leave it on; an interrupted sleep just continues.
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception exception) {
                        // ignore
                    }
                    refreshEntry(serverApName, serverApPwd, isWifiApEnabled);
                }
                // Saved state and the flag are cleared whether or not a restart happened, so
                // onReceive does not start the cleanup again on the next boot.
                SharePreferenceUtil.clearServerWifiInfo(context);
                SharePreferenceUtil.setApOpenedByFileDash(context, false);
                setReceiverEnabled(context, false);
            }
            return null;
        }
    }
}
