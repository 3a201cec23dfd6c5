/*
 * Wraps calls into the tmsdk library: update checks, rule updates, a rule-language change and two
 * global switches. Most calls are made by method name through FieldAccessor. Each public method
 * catches its exceptions and only logs them, so callers get no result and never see a failure.
 * changeLanguage is the one call that waits: it blocks its thread until the library's callback
 * fires or ten seconds pass.
 */
package com.ixlalor.smart.ui.util;

import android.content.res.Configuration;
import android.util.Log;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.reflect.FieldAccessor;
import com.ixlalor.filemanager.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tmsdk.common.TMSDKContext;
import tmsdk.common.module.update.ICheckListener;
import tmsdk.common.module.update.UpdateManager;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.IUpdateCallBack;

public class CallTMSUtils {

    private static final String TAG = "CallTMSUtils";

    /**
     * Delegates with an update id of -1L.
     */
    public static void checkUpdate(UpdateManager updateManager, long scene, ICheckListener listener) {
        checkUpdate(updateManager, scene, listener, -1L);
    }

    /**
     * A null manager returns at once; otherwise "check" is called with scene and listener, and
     * updateId is not passed on.
     */
    public static void checkUpdate(UpdateManager updateManager, long scene, ICheckListener listener, long updateId) {
        Log.i(TAG, "callCheck call");
        if (updateManager == null) {
            return;
        }
        try {
            FieldAccessor.on(updateManager).call("check", scene, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for up to 10 seconds while the library switches its rule language
     * to the one chosen by getDeviceLanguage.
     */
    public static void changeLanguage(CleanManager controller) {
        Log.i(TAG, "changeLanguage call");
        try {
            final long startTime = System.currentTimeMillis();
            try {
                // The latch starts at one and is counted down by updateEnd, which lets the await
                // below return before the timeout.
                final CountDownLatch downLatch = new CountDownLatch(1);
                // The call's result is unwrapped with get() and cast to Boolean; a null or
                // non-Boolean result throws, and the inner catch logs it.
                boolean result = ((Boolean) FieldAccessor.on(controller).call("changeRuleLanguage", getDeviceLanguage(), new IUpdateCallBack() {
                    @Override
                    public void updateEnd(int i) {
                        Logger.logInfo("changeLanguage -> mChangeLanguageCallBack updateEnd aCode = " + i);
                        downLatch.countDown();
                    }
                }).get()).booleanValue();
                Logger.logInfo("changeLanguage result=" + result);
                // The wait happens only when the call reports true; on false the method returns at
                // once, with no callback awaited.
                if (result) {
                    // If no callback arrives within 10 seconds, await simply returns and the
                    // elapsed time is still logged.
                    downLatch.await(10, TimeUnit.SECONDS);
                    Logger.logInfo("changeLanguage used " + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                Logger.logInfo(e.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the app locale's language to the rule language: "zh" and "hi" pass through, and any
     * other, e.g. "fr", becomes "en".
     */
    private static String getDeviceLanguage() {
        Configuration config = FilemanagerApplication.getInstance().getResources().getConfiguration();
        String lang = config.locale.getLanguage();
        String region = config.locale.getCountry();
        switch (lang) {
            case "zh":
            case "hi":
                return lang;
        }
        return "en";
    }

    /**
     * Delegates with a rule id of -1.
     */
    public static void updateRule(CleanManager controller, IUpdateCallBack callBack) {
        updateRule(controller, callBack, -1);
    }

    /**
     * A null controller returns at once; otherwise "updateRule" is called with only the callback.
     */
    public static void updateRule(CleanManager controller, IUpdateCallBack callBack, long ruleId) {
        Log.i(TAG, "callUpdateRule call");
        if (controller == null) {
            return;
        }
        try {
            FieldAccessor.on(controller).call("updateRule", callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the other calls here, this one calls TMSDKContext directly.
     */
    public static void setAutoConnectionSwitch(boolean allow) {
        Log.i(TAG, "setTMSAutoConnectionSwitch allow = " + allow);
        try {
            Log.i(TAG, "call tms.setAutoConnectionSwitch in o, set to " + allow);
            TMSDKContext.setAutoConnectionSwitch(allow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the static method "setlUserDataReport" on the class tmsdk.common.TMSDKContext, looked
     * up by its class name string.
     */
    public static void setUserDataReport(boolean isEnable) {
        Log.i(TAG, "try to call setlUserDataReport, flag = " + isEnable);
        try {
            FieldAccessor.onClass("tmsdk.common.TMSDKContext").call("setlUserDataReport", isEnable);
            Log.i(TAG, "setlUserDataReport has call, flag = " + isEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
