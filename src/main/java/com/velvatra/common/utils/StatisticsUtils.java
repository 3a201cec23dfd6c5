/*
 * Builds event maps and forwards them to StatisticsSdk under one fixed app id. Most helpers go
 * through statisticsMapEvent or statisticsCommonEvent with the default event id. Recycle-bin
 * events use their own id, and statisticsFileOpenMode passes the mode as the key. The static
 * enabled flag is checked only by the category, generic, recycle-bin, search and size methods; the
 * others send regardless. Every SDK call is skipped when the context is null. Two static maps hold
 * process-lifetime state: masked entry names and the last send time per size key.
 */
package com.velvatra.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.common.MyApplication;
import com.velvatra.common.helper.FileTypeHelper;

import statistics.StatisticsSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StatisticsUtils {
    /**
     * APP_ID fills the app slot of every SDK call here; EVENT_ID is the default event id and holds
     * the same value.
     */
    private static final String APP_ID = "20016";
    private static final String EVENT_ID = "20016";
    /**
     * Last send time in milliseconds per size key. It is kept in memory only, so it resets when
     * the process restarts.
     */
    public static final ConcurrentHashMap lastReportTimes;
    /**
     * Public and mutable; the static block sets it to true.
     */
    public static boolean enabled;
    public static String adSdkVersion;
    /**
     * Caches masked names by raw entry name, so FileNameMasker runs once per name.
     */
    public static Map entryNameCache;

    /**
     * 上报DFM入口连接结果
     */
    public static void statisticsDfmConnectResult(Context context, String connectName, long result)
    {
        Map eventMap = new HashMap<String,String>();
        // AppUtils.getDevice() supplies the local device name; result is sent as its decimal
        // string.
        eventMap.put("self_device_name", AppUtils.getDevice());
        eventMap.put("connect_device_name", connectName);
        eventMap.put("connect_result",""+result);
        statisticsMapEvent(context, "click_dfm_entry", eventMap);
    }

    /**
     * entryName must not be null, because ConcurrentHashMap rejects null keys; it also rejects a
     * null masked value on put. An empty masked result is not treated as cached, so it is
     * recomputed on each call.
     */
    public static String getEntryName(String entryName) {
        String maskedName = (String) entryNameCache.get(entryName);
        if (TextUtils.isEmpty(maskedName)) {
            maskedName = FileNameMasker.maskFileName(entryName);
            entryNameCache.put(entryName,maskedName);
        }
        return maskedName;
    }

    /**
     * The FileTypeHelper checks run first, so a category they accept gets "1" to "3" even if it
     * also equals a literal below. Anything unmatched becomes "8". Example: 64, if no helper check
     * accepts it, returns "7".
     */
    public static String getCategoryCode(int category) {
        if (FileTypeHelper.Companion.isDocType(category)) {
            return "1";
        }
        if (FileTypeHelper.Companion.isImageType(category)) {
            return "2";
        }
        if (FileTypeHelper.Companion.isCompressType(category)) {
            return "3";
        }
        if (4 == category) {
            return "4";
        }
        if (16 == category) {
            return "5";
        }
        if (2 == category) {
            return "6";
        }
        if (64 == category) {
            return "7";
        }
        return "8";
    }

    public static void statisticsCategoryClick(Context context,int type) {
        if (!enabled) return;
        // Listed type codes send a fixed event key with no payload; any other code goes to
        // default.
        switch (type)
        {
            case 1:
                statisticsCommonEvent(context, "category_pic");
                break;
            case 2:
                statisticsCommonEvent(context, "category_audio");
                break;
            case 3:
                statisticsCommonEvent(context, "category_file");
                break;
            case 4:
                statisticsCommonEvent(context, "category_vedio");
                break;
            case 16:
                statisticsCommonEvent(context, "category_install_file");
                break;
            case 32:
                statisticsCommonEvent(context, "compress_category_icon_click_count");
                break;
            case 64:
                statisticsCommonEvent(context, "category_download");
                break;
            case 256:
                statisticsCommonEvent(context, "category_bluetooth");
                break;
            case 512:
                statisticsCommonEvent(context, "category_qq");
                break;
            case 1024:
                statisticsCommonEvent(context, "category_weixin");
                break;
            case 2052:
                statisticsCommonEvent(context, "category_tencent_docs");
                break;
            case 2053:
                statisticsCommonEvent(context, "category_king_docs");
                break;
            // Unlisted types are reported generically with the number as a string. Example: type 8
            // sends source_tab_click with source_tab_type "8".
            default:
                Map outputMapEventClick = new HashMap();
                outputMapEventClick.put("source_tab_type", String.valueOf(type));
                statisticsMapEvent(context, "source_tab_click", outputMapEventClick);
                break;
        }
    }
    public static void statisticsEvent(Context context,String event){
        if (!enabled) return;
        LogUtils.debugWithTag("StatisticsUtils", "ev->"+event);
        statisticsCommonEvent(context, event);
    }
    /**
     * type=3 删除 type=5自动删除
     */
    public static void statisticsRecycleBinCount(Context context, int type, long fileCount) {
        if (!enabled) return;
        // Zero or negative counts send nothing, and so do types other than 3 and 5.
        if (fileCount <= 0) {
            return;
        }
        Map eventMap = new HashMap<String, String>();
        switch (type) {
            case 3:
                eventMap.put("file_count", "" + fileCount);
                if (null != context) {
                    StatisticsSdk.onCommon(context, APP_ID,"2001609","recycle_bin_delete_forever_files_count", eventMap);
                }
                break;

            case 5:
                eventMap.put("file_count", "" + fileCount);
                if (null != context) {
                    StatisticsSdk.onCommon(context, APP_ID,"2001609","recycle_bin_auto_clean_files_count", eventMap);
                }
                break;
        }
    }
    /**
     * type=2 恢复 type=3 删除 type=5自动删除
     */
    public static void statisticsRecycleBinSavedDate(Context context,int type,long time){
        if (!enabled) return;

        // Zero is still sent; only negatives are dropped.
        if (time < 0) {
            return;
        }
        Map eventMap = new HashMap<String, String>();
        switch (type)
        {
            case 2:
                eventMap.put("save_date", ""+time);
                if (null != context) {
                    StatisticsSdk.onCommon(context, APP_ID,"2001609","recycle_bin_restore_file_saved_date", eventMap);
                }
                break;
            case 5:
            // Types 3 and 5 share one event key, so this event does not tell them apart.
            case 3:
                eventMap.put("save_date", ""+time);
                if (null != context) {
                    StatisticsSdk.onCommon(context, APP_ID,"2001609","recycle_bin_delete_file_saved_date", eventMap);
                }
                break;
        }
    }
    /**
     * 分类条件查询成功搜索次数*
     */
    public static void statisticsCategorySearchSuccess(Context context,int type) {
        if (!enabled) return;
        if(null == context) return;

        // Uses onEvent with no payload instead of onCommon; unlisted types send nothing.
        switch (type)
        {
            case 1:
                StatisticsSdk.onEvent(context,APP_ID, "category_picture_success_search",null);
                break;
            case 2:
                StatisticsSdk.onEvent(context,APP_ID, "category_audio_success_search",null);
                break;
            case 3:
                StatisticsSdk.onEvent(context,APP_ID, "category_doc_success_search",null);
                break;
            case 4:
                StatisticsSdk.onEvent(context,APP_ID, "category_vedio_success_search",null);
                break;
            case 16:
                StatisticsSdk.onEvent(context,APP_ID, "category_apk_success_search",null);
                break;
            case 512:
                StatisticsSdk.onEvent(context,APP_ID, "category_qq_success_search",null);
                break;
            case 1024:
                StatisticsSdk.onEvent(context,APP_ID, "category_wechat_success_search",null);
                break;
        }
    }
    /**
     * Default path for payload-free events, with EVENT_ID as the event id.
     */
    public static void statisticsCommonEvent(Context context, String eventKey) {
        if (null != context) {
            StatisticsSdk.onCommon(context, APP_ID,EVENT_ID,eventKey, null);
        }
    }

    /**
     * Same as statisticsCommonEvent, except that the caller picks the event id and each call is
     * logged.
     */
    public static void statisticsCommonEventWithId(Context context, String eventKey, String eventId) {
        if (null != context) {
            LogUtils.debugWithTag("StatisticsUtils", "onCommon " + eventKey);
             StatisticsSdk.onCommon(context, APP_ID,eventId,eventKey, null);
        }
    }

    /**
     * The caller chooses the event id and key, while APP_ID stays fixed.
     */
    public static void statisticsEventWithEventId(Context context,String eventId,String key,Map eventMap){
        if (null != context) {
            StatisticsSdk.onCommon(context, APP_ID,eventId,key, eventMap);
        }
    }

    public static void statisticsMapEvent(Context context, String eventKey, Map eventMap) {
        if (null != context) {
            StatisticsSdk.onCommon(context, APP_ID,EVENT_ID,eventKey, eventMap);
        }
    }

    public static void statisticsFileOpenMode(Context context, String mode, Map eventMap) {
        if (null != context) {
            // Here the event id slot holds the fixed string and the caller's mode becomes the
            // event key.
            StatisticsSdk.onCommon(context, APP_ID,"action_file_open_mode", mode, eventMap);
        }
    }

    public static void setAdSdkVersion(String outputEventAdVersion) {
        LogUtils.debugWithTag("StatisticsUtils", "setAdSdkVersion " + outputEventAdVersion);
        adSdkVersion = outputEventAdVersion;
    }

    public static void statisticsDfmEntryShow(Context context,String connectName)
    {
        Map eventMap = new HashMap<String,String>();

        eventMap.put("self_device_name", AppUtils.getDevice());
        eventMap.put("connect_device_name", connectName);
        statisticsMapEvent(context, "event_show_dfm_entry", eventMap);
    }

    /**
     * size容量上传,每天只会上传一次*
     */
    public static void statisticsSizeEvent(int type,String sizeStr) {
        // Only the six listed types map to a key; any other type returns without sending.
        if (!enabled) return;
        String pKey = null;
        switch (type)
        {
            case 1:
                pKey = "size_pic";
                break;
            case 2:
                pKey = "size_audio";
                break;
            case 3:
                pKey = "size_doc";
                break;
            case 4:
                pKey = "size_video";
                break;
            case 16:
                pKey = "size_install_file";
                break;
            case 32:
                pKey = "size_compress";
                break;
        }

        if (null != pKey) {
            long memoryLastTime = 0;
            try {
                // The try guards the cast of the stored value to Long; on failure memoryLastTime
                // stays 0, which forces a send.
                if (lastReportTimes.containsKey(pKey)) {
                    memoryLastTime = (Long) lastReportTimes.get(pKey);
                }
            } catch (Exception e) {
                LogUtils.debugWithTag("StatisticsUtils", "get memoryLastTime fail");
            }

            long nowTime = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. The first call for a key compares against 0 and
            // sends; because of Math.abs, a clock set back by more than a day also triggers a
            // send.
            if (Math.abs(nowTime - memoryLastTime) > 24 * 60 * 60 * 1000) {
                Map eventMap = new HashMap<String, Object>();
                eventMap.put(pKey, sizeStr);
                // Uses the application context, so no context argument is needed; the time is
                // recorded only after the send call returns.
                StatisticsUtils.statisticsMapEvent(MyApplication.getContext(), pKey, eventMap);
                lastReportTimes.put(pKey, nowTime);
            }
        }

    }

    /**
     * 文件入口打开
     */
    public static void statisticsEntryLaunch(Context context, String entry, String contentcomb,String landingPage){
        // Null or empty entries are logged and dropped before masking.
        if (TextUtils.isEmpty(entry)) {
            LogUtils.debugWithTag("StatisticsUtils","statisticsEntryLaunch entry is empty");
            return;
        }
        Map eventMap = new HashMap<String, String>();
        // The raw entry name is replaced by its masked form from getEntryName.
        eventMap.put("entry", getEntryName(entry));
        eventMap.put("card_content_comb", contentcomb);
        eventMap.put("landing_page",landingPage);
        // Epoch milliseconds as a decimal string; session_id comes from the same
        // MyApplication.getUuid() source that statisticsPageExposure uses.
        eventMap.put("click_timestamp", ""+System.currentTimeMillis());
        eventMap.put("launch_type", ""+ MyApplication.getDisplayMode());
        eventMap.put("session_id",MyApplication.getUuid());
        statisticsMapEvent(context, "entry_launch_event", eventMap);
    }

    /**
     * Unlike statisticsEntryLaunch, this checks neither enabled nor empty arguments; null values
     * go into the map as they are.
     */
    public static void statisticsPageExposure(Context context, String contentcomb, String pagename, String pageFrom){
        Map eventMap = new HashMap<String, String>();
        eventMap.put("card_content_comb", contentcomb);
        eventMap.put("page_name", pagename);
        eventMap.put("exp_timestamp", ""+System.currentTimeMillis());
        eventMap.put("parent_page_name",pageFrom);
        eventMap.put("session_id",MyApplication.getUuid());
        statisticsMapEvent(context, "page_exposure_event", eventMap);
    }

    /**
     * 外部应用组件点击
     */
    public static void statisticsThirdFileCardClick(Context context,int button) {
        // The button number is sent as a decimal string, and enabled is not checked.
        Map eventMap = new HashMap<String,String>();
        eventMap.put("click_button",String.valueOf(button));
        LogUtils.info("StatisticsUtils", "statisticsThirdFileCardClick button : " + button);
        statisticsMapEvent(context, "third_app_card_click_event", eventMap);
    }

    /**
     * 外部应用组件开关点击
     */
    public static void statisticsThirdFileSwitch(Context context,int switchStatus) {
        // The switch status is sent as a decimal string, and enabled is not checked.
        Map eventMap = new HashMap<String,String>();
        eventMap.put("switch_status",String.valueOf(switchStatus));
        LogUtils.info("StatisticsUtils", "statisticsThirdFileSwitch switchStatus : " + switchStatus);
        statisticsMapEvent(context, "third_app_switch_event", eventMap);
    }

    static {
        // Runs once at class load: enabled starts true and both maps start empty.
        adSdkVersion = "";
        lastReportTimes = new ConcurrentHashMap();
        enabled = true;
        entryNameCache = new ConcurrentHashMap();
    }
}
