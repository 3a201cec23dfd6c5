/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds the application context and the settings the host hands to the SDK. */
public final class TMSDKContext {

    private static Context context;

    private static Map<String, String> config = new HashMap<>();

    private static boolean logEnabled;

    private static boolean autoConnection;

    private static boolean userDataReport;

    private static ExtraInfoFetcher extraInfoFetcher;

    private TMSDKContext() {
    }

    public static boolean init(Context context, Class<?> serviceClass, ITMSApplicaionConfig appConfig) {
        TMSDKContext.context = context.getApplicationContext();
        if (appConfig != null) {
            config = appConfig.config(new HashMap<>(config));
        }
        return true;
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static void setTMSDKLogEnable(boolean enable) {
        logEnabled = enable;
    }

    public static void setAutoConnectionSwitch(boolean enable) {
        autoConnection = enable;
    }

    public static void setlUserDataReport(boolean enable) {
        userDataReport = enable;
    }

    public static void setExtraInfoFetcher(ExtraInfoFetcher fetcher) {
        extraInfoFetcher = fetcher;
    }
}
