/*
 * Sends app events to a device-manager injector object reached by reflection, through its
 * preserveAppData. The injector is looked up lazily and cached. The call passes the application
 * instance, the event id, a fresh one-entry map of the given parameter and the shared
 * extra-parameter map. If the lookup fails, the field stays null and the next call tries again;
 * every reflection error is printed and swallowed.
 */
package com.ixlalor.filemanager.util;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.reflect.FieldAccessor;

import java.util.HashMap;
import java.util.Map;

public class DeviceDataPreserver {
    /**
     * A fixed map built once by an initializer block, passed unchanged with every event.
     */
    private static final Map<String, String> extraParams = new HashMap<String, String>() {
        {
            put("appid", "YOUR_APP_ID");
        }
    };
    private static Object injector = null;

    private static Object getInjector() {
        if (injector == null) {
            try {
                injector = FieldAccessor.ofClass("net.oneplus.odm.OpDeviceManagerInjector").call("getInstance").get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return injector;
    }

    public static void preserveData(String evtId, String paramName, String paramVal) {
        Object injector = getInjector();
        if (injector != null) {
            // A new map per call, so events never share or accumulate parameters.
            Map<String, String> evtPrams = new HashMap();
            evtPrams.put(paramName, paramVal);
            try {
                FieldAccessor.of(injector).call("preserveAppData", new Object[]{FilemanagerApplication.getInstance(), evtId, evtPrams, extraParams});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
