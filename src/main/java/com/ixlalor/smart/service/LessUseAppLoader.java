/*
 * Finds, in the background, user-installed apps with no recorded use in the last 30 days, for the
 * less-used app card. doInBackground asks UsageStatsManager for yearly buckets that cover the past
 * 30 days and collects the packages used after the window's start. It subtracts them from the user
 * packages and drops whitelisted names. It then builds an AppEntry with icon, label and storage
 * size for each package that is left. onPostExecute stores that list in LessUsedAppCard and
 * reports card 112 finished, or reports an error if a cancel was requested.
 */
package com.ixlalor.smart.service;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import app.clean.model.AppEntry;
import app.smart.card.LessUsedAppCard;

import com.ixlalor.smart.ui.util.AppConstants;
import com.ixlalor.smart.ui.util.SystemInfoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Check the app used or not by the last time launched.
 */
public class LessUseAppLoader extends AsyncTask<Void, Void, List<AppEntry>> {

    private static final String TAG = "LessUseAppLoader";

    private final UsageStatsManager usageStats;

    private final PackageManager packageManager;

    public LessUseAppLoader(Context context) {
        this.usageStats = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        this.packageManager = context.getPackageManager();
    }

    /**
     * Returns the installed packages that are neither system apps nor updated system apps.
     * @return the package names
     */
    private List<String> listUserPackages() {
        final List<String> packageNames = new ArrayList<>();
        final List<PackageInfo> packageList = packageManager.getInstalledPackages(0);

        for (final PackageInfo pInfo: packageList) {
            // A package is kept only when both flag bits are clear, so preinstalled apps that were
            // later updated are left out as well.
            if ((pInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                packageNames.add(pInfo.packageName);
            }
        }
        return packageNames;
    }

    /**
     * Removes in place any name listed in AppConstants.SYSTEM_PACKAGES and returns the same list
     * object; the HashSet makes each lookup constant time.
     */
    private List<String> removeWhitelisted(final List<String> packageNames) {
        final Set<String> whitelist = new HashSet<>(Arrays.asList(AppConstants.SYSTEM_PACKAGES));
        final Iterator<String> iterator = packageNames.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            if (whitelist.contains(packageName)) {
                iterator.remove();
            }
        }
        return packageNames;
    }

    @Override
    protected List<AppEntry> doInBackground(Void... params) {
        final Calendar calendar = Calendar.getInstance();
        final long endTime = calendar.getTimeInMillis();
        // The window starts exactly 30 calendar days back at the same time of day, and ends now.
        calendar.add(Calendar.DATE, -30);
        final long beginTime = calendar.getTimeInMillis();
        final List<AppEntry> appEntries = new ArrayList<>();
        final List<UsageStats> usageStatsList = this.usageStats.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                beginTime, endTime);

        // As the log notes, an empty result is taken to mean usage access is missing; returning
        // null makes onPostExecute store null in lessUsedApps rather than an empty list.
        if (usageStatsList == null || usageStatsList.size() == 0) {
            Log.i(TAG, "The user may not allow the access to apps usage. ");
            return null;
        }

        final Set<String> lastActivePackage = new HashSet<>();
        for (int index = 0; index < usageStatsList.size(); index++) {
            final UsageStats usageStats = usageStatsList.get(index);
            // A package counts as active only if it was last used strictly after beginTime; a
            // yearly bucket can hold uses from before the window, and those are skipped.
            if (usageStats.getLastTimeUsed() <= beginTime) {
                continue;
            }
            lastActivePackage.add(usageStats.getPackageName());
        }
        final List<String> inactivePackages = listUserPackages();
        // What stays is every user package with no use in the window, including packages with no
        // usage stats at all.
        inactivePackages.removeAll(lastActivePackage);
        removeWhitelisted(inactivePackages);
        for (int index = 0; index < inactivePackages.size(); index++) {
            final String packageName = inactivePackages.get(index);
            final AppEntry appEntry = new AppEntry();
            appEntry.packageName = packageName;
            try {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                appEntry.icon = packageManager.getApplicationIcon(applicationInfo);
                appEntry.label = packageManager.getApplicationLabel(applicationInfo);
                appEntry.size = SystemInfoUtils.getStorageSize(packageName);
                appEntries.add(appEntry);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.w(TAG, String.format("App Icon is not found for %s", packageName));
            }

        }
        return appEntries;
    }

    @Override
    protected void onPostExecute(List<AppEntry> appEntries) {
        LessUsedAppCard.scanStarted = false;
        // The list is stored even when a cancel was requested; only the status reported to
        // CardScanner changes.
        LessUsedAppCard.lessUsedApps = appEntries;
        if (!LessUsedAppCard.cancelRequested) {
            CardScanner.getInstance().setCardScanFinish(112);
        } else {
            CardScanner.getInstance().setCardScanError(112);
        }
    }
}
