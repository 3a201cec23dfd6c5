/*
 * Runs the smart-card background service: static helpers pack an integer operation code (and, for
 * cleaning, a task type) into an Intent and start this service, and onStartCommand hands that code
 * to handleCommand. Codes 1 and 5 run time-throttled module and rule updates, 2 starts a
 * CardScanner scan with the shared CleanManager, 3 runs the selected card's clean, delete,
 * uninstall or report action, and 4 cancels scans through CardScanner.prepareCards. The
 * CleanManager and SpaceManager are static, created on demand and released in onDestroy. While the
 * service is alive, PackageReceiver tells the CleanManager about installed and removed packages.
 */
package com.ixlalor.smart.service;

import app.smart.card.AppDataCard;
import app.smart.card.JunkCard;
import app.smart.card.LargeFileCard;
import app.smart.card.LessUsedAppCard;
import app.smart.card.OldFilesCard;
import app.smart.card.PhotoCard;
import app.smart.card.QqCard;
import app.smart.card.WeChatCard;
import app.smart.card.WhatsAppCard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.ui.util.CallTMSUtils;
import com.ixlalor.smart.ui.util.SmartPreferences;

import tmsdk.common.TMSService;
import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishHolder;
import tmsdk.fg.module.spacemanager.SpaceManager;

public class CardMaker extends TMSService {
    /**
     * Created by the first getCleanManager call and set back to null in onDestroy; PackageReceiver
     * reads this field directly, so package events are ignored until something has created it.
     */
    private static CleanManager cleanManager;
    private static SpaceManager spaceManager;
    private PackageReceiver packageReceiver;
    /**
     * Overwritten from the task_type extra on every start command, with 0 when the extra is
     * absent, and read only when the operation is 3.
     */
    private int taskType = 0;
    /**
     * CardScanner.resetScanState sets this to null and isScanning to false at the start of every
     * scan and on every cancel.
     */
    public static RubbishHolder rubbishHolder;
    public static boolean isScanning;

    /**
     * Operation 4 makes handleCommand call CardScanner.prepareCards, which cancels running card
     * scans and clears their results.
     */
    public static void sendCancelScan(Context context)
    {
        Logger.logInfo("cancelScan called");
        Intent intent = new Intent(context, CardMaker.class);
        intent.putExtra("operation", 4);
        startServiceSafely(context, intent);
    }

    public static void sendScan(Context context)
    {
        Logger.logInfo("startScan called");
        Intent intent = new Intent(context, CardMaker.class);
        intent.putExtra("operation", 2);
        startServiceSafely(context, intent);
    }
    /**
     * The type selects the card action in runCardOperation; for example, 103 ends in
     * JunkCard.cleanRubbish() and 112 in LessUsedAppCard.uninstallSelected.
     */
    public static void sendClean(Context context, int type) {
        Logger.logInfo("startClean called, type=" + type);
        Intent intent = new Intent(context, CardMaker.class);
        intent.putExtra("operation", 3);
        intent.putExtra("task_type", type);
        startServiceSafely(context, intent);
    }

    /**
     * Lazily obtained from ManagerCreatorF and cached. After onDestroy has cleared the field, the
     * next call builds a fresh manager.
     */
    public static CleanManager getCleanManager()
    {
        if (cleanManager == null)
            cleanManager = ManagerCreatorF.getManager(CleanManager.class);
        return cleanManager;
    }

    public static SpaceManager getSpaceManager()
    {
        if (spaceManager == null)
            spaceManager = ManagerCreatorF.getManager(SpaceManager.class);
        return spaceManager;
    }

    /**
     * Returns without starting the service while the allow_access_network preference is off, so no
     * module update is even considered.
     */
    public static void sendUpdate(Context context) {
        if (!SmartPreferences.isPermissionAllowed(context, "allow_access_network")) {
            return;
        }
        Logger.logInfo("startUpdate called");
        Intent intent = new Intent(context, CardMaker.class);
        intent.putExtra("operation", 1);
        startServiceSafely(context, intent);
    }

    /**
     * Gated on network permission like sendUpdate; CardScanner.startScan calls this after
     * launching its scans when the app-list permission is granted.
     */
    public static void sendUpdateRule(Context context)
    {
        if (!SmartPreferences.isPermissionAllowed(context, "allow_access_network")) {
            return;
        }
        Logger.logInfo("startUpdateRule called");
        Intent intent = new Intent(context, CardMaker.class);
        intent.putExtra("operation", 5);
        startServiceSafely(context, intent);
    }

    /**
     * The package data scheme is required because package added and removed broadcasts carry a
     * package: URI, and a filter without that scheme would not match them.
     */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");

        packageReceiver = new PackageReceiver();
        registerReceiver(packageReceiver, filter);
    }

    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
    }

    /**
     * Registering here and unregistering in onDestroy limits package tracking to the service's
     * lifetime.
     */
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("CardMaker onCreate called");
        registerPackageReceiver();
    }

    /**
     * Destroying and nulling both managers means both getters build new ones on the next start.
     */
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("CardMaker onDestroy called");
        unregisterPackageReceiver();
        if (cleanManager != null)
        {
            cleanManager.onDestroy();
            cleanManager = null;
        }
        if (spaceManager != null)
        {
            spaceManager.onDestory();
            spaceManager = null;
        }
    }

    /**
     * A null intent, which the system can deliver when it restarts the service, is skipped. The
     * superclass result is returned in both cases.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            int operation = intent.getIntExtra("operation", 0);
            this.taskType = intent.getIntExtra("task_type", 0);
            handleCommand(operation);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * startService can throw IllegalStateException, for example when the app may not start a
     * service from the background. The request is then dropped with only a log line.
     */
    private static void startServiceSafely(Context context, Intent intent)
    {
        try
        {
            context.startService(intent);
            return;
        }
        catch (IllegalStateException e)
        {
          Logger.logInfo("callStartService exception");
        }
      }

    /**
     * Operation 1 checks for module updates, 2 scans, 3 runs the card action for taskType, 4
     * cancels and resets, and 5 updates rules. Any other value, including the default 0, does
     * nothing.
     */
    private void handleCommand(int command)
    {
        Logger.logInfo("handleIntent command=" + command);
        switch (command)
        {
        case 1:
            checkCardUpdate();
            break;
        case 2:
            CardScanner.getInstance().startScan(this, getCleanManager());
            break;
        case 5:
            checkRuleUpdate();
            break;
        case 4:
            CardScanner.getInstance().prepareCards();
            return;
        case 3:
            runCardOperation(this.taskType);
            break;
        }
    }

    /**
     * Codes not listed here, such as 107, do nothing. The report, delete and uninstall actions
     * receive this service as their Context.
     */
    private void runCardOperation(int type) {
      switch (type) {
          case 101:
              QqCard.cleanRubbish();
              break;
          case 102:
              WeChatCard.cleanRubbish();
              break;
          case 103:
              JunkCard.cleanRubbish();
              break;
          case 104:
              AppDataCard.cleanRubbish();
              break;
          case 113:
              WhatsAppCard.cleanRubbish();
              break;
          case 108:
              PhotoCard.reportPhotoItems(this);
              break;

          case 109:
              PhotoCard.reportSimilarItems(this);
              break;
          case 110:
              LargeFileCard.deleteSelected(this);
              break;
          case 111:
              OldFilesCard.reportSelected(this);
              break;
          case 112:
              LessUsedAppCard.uninstallSelected(this);
              break;
      }

    }

    /**
     * Throttled to one check per 24 h (86,400,000 ms). If the last update was 3 h ago, 10,800,000
     * < 86,400,000 and the method returns. A stored time at or after now fails the first test and
     * lets the check run.
     */
    private void checkCardUpdate()
    {
        Context appContext = getApplicationContext();
        long timestamp = SmartPreferences.getLastUpdateModuleTime(appContext);
        long now = System.currentTimeMillis();
        if ((now > timestamp) && (now - timestamp < 24*60*60*1000))
            return;
        new CheckUpdateTask().execute();
    }

    /**
     * Same throttle with a 2 h window (7,200,000 ms). A rule update 30 minutes ago (1,800,000 ms)
     * is skipped, and one 3 h ago lets CallTMSUtils.updateRule run.
     */
    private void checkRuleUpdate()
    {
        Context appContext = getApplicationContext();
        long timestamp = SmartPreferences.getLastUpdateRuleTime(appContext);
        long now = System.currentTimeMillis();
        if ((now > timestamp) && (now - timestamp < 2*60*60*1000))
            return;
        CallTMSUtils.updateRule(getCleanManager(), new CleanUpdateCallback());
    }

    public class PackageReceiver extends BroadcastReceiver {
        public PackageReceiver() {
        }

        /**
         * Everything is skipped while the allow_get_app_list preference is off, so package changes
         * then never reach the CleanManager.
         */
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("SmartPackageReceiver -> onReceive called.");
            boolean allowGetApp = SmartPreferences.isPermissionAllowed(context, "allow_get_app_list");
            Logger.logInfo("allow get app list = " + allowGetApp);
            if(!allowGetApp) {
                return;
            }
            // An added package is taken off the manager's uninstalled list and a removed one is
            // put on it. Either change triggers a rule update only when network access is also
            // allowed.
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // For package broadcasts the data URI is package:<name>, so the scheme-specific
                // part is the bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                Logger.logInfo("SmartPackageReceiver ACTION_PACKAGE_ADDED packageName:" + packageName);
                if(CardMaker.cleanManager == null) {
                    return;
                }

                CardMaker.cleanManager.delUninstallPkg(packageName);
                if(!SmartPreferences.isPermissionAllowed(context, "allow_access_network")) {
                    return;
                }
                CallTMSUtils.updateRule(CardMaker.cleanManager, new CleanUpdateCallback());
            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                Logger.logInfo("SmartPackageReceiver ACTION_PACKAGE_REMOVED packageName:" + packageName);
                if(CardMaker.cleanManager == null) {
                    return;
                }

                CardMaker.cleanManager.addUninstallPkg(packageName);
                if(!SmartPreferences.isPermissionAllowed(context, "allow_access_network")) {
                    return;
                }
                CallTMSUtils.updateRule(CardMaker.cleanManager, new CleanUpdateCallback());
            }
        }
    }
}
