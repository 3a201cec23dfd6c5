/*
 * Sends fixed-name usage events under one event group. Each report method sends a single event
 * with the value "1" for a tap on a feature. The start and end methods for each home tab bracket
 * the time it is visible: start records a timestamp in a shared map, and end takes it out and
 * reports the whole seconds elapsed as that tab's stay event. A start must come before its end for
 * anything to be reported.
 */
package com.ixlalor.filemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events: one per tap on a feature, and how long each home tab stays on screen. Events go
 * to the system's usage tracker through {@link HiddenApiCompat#trackEvent}.
 */
public class AnalyticsTracker {

    /**
     * The group name shared by every event sent from here.
     */
    private static final String EVENT = "filemanager";

    /**
     * One pending start time per tab name, shared by every caller; the synchronized helpers guard
     * it because HashMap is not thread-safe.
     */
    private static final Map<String, Long> STAY_STARTS = new HashMap<>();

    public static void reportAppDataClean() {
        // Every click and clean report sends "1", so the events count taps rather than carrying a
        // measurement.
        HiddenApiCompat.trackEvent(EVENT, "app_data_clean", "1");
    }

    public static void reportAudioClick() {
        HiddenApiCompat.trackEvent(EVENT, "audio_click", "1");
    }

    public static void reportCollectionClick() {
        HiddenApiCompat.trackEvent(EVENT, "collection_click", "1");
    }

    public static void reportDownloadClick() {
        HiddenApiCompat.trackEvent(EVENT, "download_click", "1");
    }

    public static void reportFilesClick() {
        HiddenApiCompat.trackEvent(EVENT, "files_click", "1");
    }

    public static void reportInstallPackageClick() {
        HiddenApiCompat.trackEvent(EVENT, "install_package_click", "1");
    }

    public static void reportIntelligentCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "intelligent_clean_click", "1");
    }

    public static void reportLargeFilesClick() {
        HiddenApiCompat.trackEvent(EVENT, "large_files_click", "1");
    }

    public static void reportPhotoCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "photo_clean_click", "1");
    }

    public static void reportPhotoClick() {
        HiddenApiCompat.trackEvent(EVENT, "photo_click", "1");
    }

    public static void reportQuickCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "quick_clean_click", "1");
    }

    public static void reportRarClick() {
        HiddenApiCompat.trackEvent(EVENT, "rar_click", "1");
    }

    public static void reportReceiveClick() {
        HiddenApiCompat.trackEvent(EVENT, "receive_click", "1");
    }

    public static void reportRecentClick() {
        HiddenApiCompat.trackEvent(EVENT, "recent_click", "1");
    }

    public static void reportScreenshotCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "screenshot_clean_click", "1");
    }

    public static void reportSearchClick() {
        HiddenApiCompat.trackEvent(EVENT, "search_click", "1");
    }

    public static void reportSecureBoxClick() {
        HiddenApiCompat.trackEvent(EVENT, "secure_box_click", "1");
    }

    public static void reportSentClick() {
        HiddenApiCompat.trackEvent(EVENT, "sent_click", "1");
    }

    public static void reportSettingClick() {
        HiddenApiCompat.trackEvent(EVENT, "setting_click", "1");
    }

    public static void reportSimilarAutoSaveClick() {
        HiddenApiCompat.trackEvent(EVENT, "similar_auto_save_click", "1");
    }

    public static void reportSimilarCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "similar_clean_click", "1");
    }

    public static void reportSuggestionCleanClick() {
        HiddenApiCompat.trackEvent(EVENT, "suggestion_clean_click", "1");
    }

    public static void reportUninstallAppClean() {
        HiddenApiCompat.trackEvent(EVENT, "uninstall_app_clean", "1");
    }

    public static void reportVideoClick() {
        HiddenApiCompat.trackEvent(EVENT, "video_click", "1");
    }

    public static void reportWhatsappClean() {
        HiddenApiCompat.trackEvent(EVENT, "whatsapp_clean", "1");
    }

    public static void startCategoryStay() {
        // Each tab's start and end pass the same key, which pairs them in STAY_STARTS and names
        // the event, here category_stay.
        startStay("category");
    }

    public static void endCategoryStay() {
        endStay("category");
    }

    public static void startCategoryDashStay() {
        startStay("category_dash");
    }

    public static void endCategoryDashStay() {
        endStay("category_dash");
    }

    public static void startStorageStay() {
        startStay("storage");
    }

    public static void endStorageStay() {
        endStay("storage");
    }

    public static void startSuggestionStay() {
        startStay("suggestion");
    }

    public static void endSuggestionStay() {
        endStay("suggestion");
    }

    private static synchronized void startStay(String tab) {
        // A second start before an end overwrites the first, so the stay is measured from the
        // latest start.
        STAY_STARTS.put(tab, System.currentTimeMillis());
    }

    /** Reports the seconds since the tab's start; an end without a start reports nothing. */
    private static synchronized void endStay(String tab) {
        // Removing the entry makes a repeated end report nothing until the tab is started again.
        Long start = STAY_STARTS.remove(tab);
        if (start != null) {
            // Integer division truncates: a start at 10000 ms and an end at 12999 ms report "2",
            // and a stay under one second reports "0".
            HiddenApiCompat.trackEvent(EVENT, tab + "_stay", String.valueOf((System.currentTimeMillis() - start) / 1000L));
        }
    }
}
