/*
 * Wraps framework calls that are hidden or not public, mostly through reflection. These cover
 * DocumentsContract overloads, SystemProperties, ServiceManager, Binder stubs for fingerprint and
 * network management, and TelephonyManager data toggles. Every reflective wrapper catches all
 * exceptions, prints them, and returns a neutral value: null, false or 0. A tethering callback
 * subclass is generated at runtime with DexMaker. Analytics events go to DeviceDataPreserver on
 * Android Q and later, and otherwise to a tracker created lazily and cached in the only shared
 * field.
 */
package com.ixlalor.filemanager.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.RemoteException;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.dx.Code;
import com.android.dx.DexMaker;
import com.android.dx.Local;
import com.android.dx.MethodId;
import com.android.dx.TypeId;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.reflect.FieldAccessor;
import com.ixlalor.filemanager.selection.BitmapCache;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HiddenApiCompat {
    /**
     * Cached tracker instance; stays null until getTracker succeeds, so failed creation is retried
     * on each event.
     */
    private static Object appTracker = null;

    /**
     * Returns 1 below API 26 (Android O) and 2 from O on.
     */
    public static int getSdkLevelCode() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 1 : 2;
    }

    /**
     * Finds the volume object for volumeUuid, takes its mount directory, then reads the total
     * space when flag is true and the usable space when false. An unknown uuid, a null path or any
     * reflection failure leaves size at 0.
     */
    public static long getVolumeSpace(StorageManager storage, String volumeUuid, boolean flag) {
        long size = 0;
        try {
            Object volumeInfo;
            Method findVolumeByIdMethod = storage.getClass().getMethod("findVolumeById", String.class);
            if (findVolumeByIdMethod != null) {
                findVolumeByIdMethod.setAccessible(true);
                volumeInfo = findVolumeByIdMethod.invoke(storage, volumeUuid);
            } else {
                volumeInfo = null;
            }
            if (volumeInfo != null) {
                Method getPathMethod = volumeInfo.getClass().getMethod("getPath");
                if (getPathMethod != null) {
                    getPathMethod.setAccessible(true);
                    File mountedFile = (File) getPathMethod.invoke(volumeInfo);
                    if (flag) {
                        size = mountedFile.getTotalSpace();
                    } else {
                        size = mountedFile.getUsableSpace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Calls the DocumentsContract thumbnail overload that takes a ContentProviderClient rather
     * than a resolver; returns null if the call fails or the provider gives no bitmap.
     */
    public static Bitmap getDocumentThumbnail(ContentProviderClient client, Uri uri, Point point, CancellationSignal cancellationSignal) {
        Bitmap bitmap = null;
        try {
            Method method = DocumentsContract.class.getMethod("getDocumentThumbnail", new Class[]{ContentProviderClient.class, Uri.class, Point.class, CancellationSignal.class});
            if (method != null) {
                method.setAccessible(true);
                bitmap = (Bitmap) method.invoke(null, new Object[]{client, uri, point, cancellationSignal});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Same as createDocument below but through a ContentProviderClient overload; a null MIME type
     * becomes application/octet-stream before the call.
     */
    public static Uri createDocumentViaClient(ContentProviderClient client, Uri uri, String mimeType, String displayName) {
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        Uri documentUri = null;
        try {
            Method method = DocumentsContract.class.getMethod("createDocument", new Class[]{ContentProviderClient.class, Uri.class, String.class, String.class});
            if (method != null) {
                method.setAccessible(true);
                documentUri = (Uri) method.invoke(null, new Object[]{client, uri, mimeType, displayName});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return documentUri;
    }

    /**
     * All exceptions, including remote ones, are caught inside, so callers get null rather than a
     * thrown RemoteException.
     */
    public static Uri createDocument(ContentResolver cr, Uri uri, String mimeType, String displayName) throws RemoteException {
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        Uri documentUri = null;
        try {
            Method method = DocumentsContract.class.getMethod("createDocument", new Class[]{ContentResolver.class, Uri.class, String.class, String.class});
            if (method != null) {
                method.setAccessible(true);
                documentUri = (Uri) method.invoke(null, new Object[]{cr, uri, mimeType, displayName});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return documentUri;
    }

    /**
     * Passes uri to DocumentsContract.setManageMode and returns the resulting Uri, or null when
     * the method is absent or throws.
     */
    public static Uri requestManageMode(Uri uri) {
        Uri manageUri = null;
        try {
            Method method = DocumentsContract.class.getMethod("setManageMode", new Class[]{Uri.class});
            if (method != null) {
                method.setAccessible(true);
                manageUri = (Uri) method.invoke(null, new Object[]{uri});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manageUri;
    }

    /**
     * Delegates to FileSizeFormatter.formatSize with the context's resources, the size and 0 as
     * the last argument.
     */
    public static FileSizeFormatter.FormattedSize getFileIcon(Context context, long size) {
        return FileSizeFormatter.formatSize(context.getResources(), size, 0);
    }

    // Generates at runtime a subclass of the hidden ConnectivityManager.OnStartTetheringCallback
    public static Object createTetheringCallback(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException, java.io.IOException {
        // Below Android O no class is generated and callers get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        DexMaker dexMaker = new DexMaker();
        TypeId<?> tetheringCallback = TypeId.get("LOnStartTetheringCallback;");
        // Declares a public class named OnStartTetheringCallback in the default package, extending
        // the hidden ConnectivityManager.OnStartTetheringCallback; its constructor and methods
        // must be declared before generateAndLoad.
        dexMaker.declare(tetheringCallback, "OnStartTetheringCallback.generated", 1, TypeId.get("Landroid/net/ConnectivityManager$OnStartTetheringCallback;"));
        HiddenApiCompat.declareDefaultConstructor(dexMaker, tetheringCallback);
        HiddenApiCompat.declareTetheringCallbacks(dexMaker, tetheringCallback);
        // Writes the generated dex into the app's data directory, loads it with this class's
        // loader as parent, and instantiates the class through its no-arg constructor.
        return dexMaker.generateAndLoad(HiddenApiCompat.class.getClassLoader(), context.getDataDir()).loadClass("OnStartTetheringCallback").newInstance();
    }

    /**
     * Reflectively calls DocumentsContract.getPathDocument; null when unavailable.
     */
    public static String getDocumentPath(ContentResolver cr, Uri uri) {
        String path = null;
        try {
            Method method = DocumentsContract.class.getMethod("getPathDocument", new Class[]{ContentResolver.class, Uri.class});
            if (method != null) {
                method.setAccessible(true);
                path = (String) method.invoke(null, new Object[]{cr, uri});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Converts the raw binder to the fingerprint service interface through its Stub.asInterface,
     * then calls getAuthenticatedPackage on the returned proxy. Any missing class, method or
     * failed call returns null.
     */
    public static String getAuthenticatedPackage(IBinder binder) {
        String packageName = null;
        try {
            Class<?> clazz = Class.forName("android.hardware.fingerprint.IFingerprintService$Stub");
            Method asInterfaceMethod;
            Object service;
            if (clazz != null) {
                asInterfaceMethod = clazz.getMethod("asInterface", new Class[]{IBinder.class});
                if (asInterfaceMethod != null) {
                    asInterfaceMethod.setAccessible(true);
                    service = asInterfaceMethod.invoke(null, new Object[]{binder});
                } else {
                    service = null;
                }
            } else {
                service = null;
            }
            if (service != null) {
                // Looked up with getDeclaredMethod on the proxy's own runtime class, not on the
                // interface.
                asInterfaceMethod = service.getClass().getDeclaredMethod("getAuthenticatedPackage", new Class[0]);
                if (asInterfaceMethod != null) {
                    asInterfaceMethod.setAccessible(true);
                    packageName = (String) asInterfaceMethod.invoke(service, new Object[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Reads a system property through the hidden SystemProperties.get(String); null only when
     * reflection fails, since the call itself returns a string.
     */
    public static String getSystemProperty(String key) {
        String value = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            if (clazz != null) {
                Method getMethod = clazz.getMethod("get", new Class[]{String.class});
                if (getMethod != null) {
                    getMethod.setAccessible(true);
                    value = (String) getMethod.invoke(null, new Object[]{key});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The requested state is logged before the attempt; failures are printed only, so callers
     * cannot tell whether mobile data actually changed.
     */
    public static void setMobileDataEnabled(TelephonyManager tm, boolean enable) {
        Logger.logInfo("setDataEnabled() enable = " + enable);
        try {
            Method method = tm.getClass().getMethod("setDataEnabled", new Class[]{Boolean.TYPE});
            if (method != null) {
                method.setAccessible(true);
                method.invoke(tm, new Object[]{Boolean.valueOf(enable)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits a public no-arg constructor whose body invokes Object's constructor on this and
     * returns.
     */
    private static void declareDefaultConstructor(DexMaker dexMaker, TypeId<?> typeId) {
        Code constructor = dexMaker.declare(typeId.getConstructor(new TypeId[0]), 1);
        Local thiz = constructor.getThis(typeId);
        constructor.invokeDirect(TypeId.OBJECT.getConstructor(new TypeId[0]), null, thiz, new Local[0]);
        constructor.returnVoid();
    }

    /**
     * From Android Q on, events go to DeviceDataPreserver. Below Q they go to the tracker's
     * onEvent as a one-entry map {paramName: paramValue}. Nothing is sent if no tracker can be created.
     */
    public static void trackEvent(String key, String paramName, String paramValue) {
        if (SystemUtils.isAndroidQPlus()) {
            DeviceDataPreserver.preserveData(key, paramName, paramValue);
            return;
        }
        // The tracker is created on first use and reused afterwards.
        Object appTracker = HiddenApiCompat.getTracker();
        if (appTracker != null) {
            Map<String, String> evtArgs = new HashMap();
            evtArgs.put(paramName, paramValue);
            try {
                FieldAccessor.of(appTracker).call("onEvent", new Object[]{key, evtArgs});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isHapticFeedbackEnabled(ContentResolver cr) {
        // Treats a missing setting as enabled, because the default 1 is returned when the key is
        // absent.
        return Settings.System.getInt(cr, "haptic_feedback_enabled", 1) != 0;
    }

    /**
     * Returns true when no exception is raised along either path.
     */
    public static boolean deleteDocument(Context context, Uri uri) {
        boolean deleted = false;
        try {
            // From Android Q the public resolver overload is used directly.
            if (SystemUtils.isAndroidQPlus()) {
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } else {
                // Below Q the hidden ContentProviderClient overload needs a client for the
                // document's authority, acquired here and released in finally even if the call
                // throws.
                ContentProviderClient client = StorageUtils.acquireProviderClient(context.getContentResolver(), uri.getAuthority());
                try {
                    Method method = DocumentsContract.class.getMethod("deleteDocument", new Class[]{ContentProviderClient.class, Uri.class});
                    method.setAccessible(true);
                    method.invoke(null, new Object[]{client, uri});
                    // Evicts the cached thumbnail only after the delete call has returned without
                    // throwing.
                    BitmapCache.getInstance().remove(uri);
                } finally {
                    if (client != null) {
                        client.release();
                    }
                }
            }
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Reaches the network management service through its Stub.asInterface, then adds or removes
     * port-forward rules for iface. Returns true only if setPortForwardRules was found and invoked
     * without throwing.
     */
    public static boolean applyPortForwardRules(IBinder binder, boolean add, String iface, String tcpPort, String udpPortRange) {
        boolean applied = false;
        try {
            Class<?> clazz = Class.forName("android.os.INetworkManagementService$Stub");
            Object service = null;
            if (clazz != null) {
                Method asInterfaceMethod = clazz.getMethod("asInterface", new Class[]{IBinder.class});
                if (asInterfaceMethod != null) {
                    asInterfaceMethod.setAccessible(true);
                    service = asInterfaceMethod.invoke(null, new Object[]{binder});
                }
            }
            if (service != null) {
                Method setForwardRulesMethod = service.getClass().getDeclaredMethod("setPortForwardRules", new Class[]{Boolean.TYPE, String.class, String.class, String.class});
                if (setForwardRulesMethod != null) {
                    setForwardRulesMethod.setAccessible(true);
                    setForwardRulesMethod.invoke(service, new Object[]{Boolean.valueOf(add), iface, tcpPort, udpPortRange});
                    applied = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applied;
    }

    /**
     * Calls getDataEnabled reflectively; any failure reports false.
     */
    public static boolean isMobileDataEnabled(TelephonyManager tm) {
        boolean enabled = false;
        try {
            Method method = tm.getClass().getMethod("getDataEnabled", new Class[0]);
            if (method != null) {
                method.setAccessible(true);
                enabled = ((Boolean) method.invoke(tm, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Fetches a named system service binder from the hidden ServiceManager; null if the lookup
     * fails or the service is not registered.
     */
    public static IBinder getSystemService(String name) {
        IBinder iBinder = null;
        try {
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            if (clazz != null) {
                Method getMethod = clazz.getMethod("getService", new Class[]{String.class});
                if (getMethod != null) {
                    getMethod.setAccessible(true);
                    iBinder = (IBinder) getMethod.invoke(null, new Object[]{name});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iBinder;
    }

    private static Object getTracker() {
        if (appTracker == null) {
            try {
                // Builds the tracker with the application instance and a fixed id string; on
                // failure the field stays null.
                appTracker = FieldAccessor.ofClass("net.oneplus.odm.insight.tracker.AppTracker").create(FilemanagerApplication.getInstance(), "YOUR_APP_ID").get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appTracker;
    }

    /**
     * Both callbacks are declared public with no parameters and bodies that return at once, so
     * tethering start and failure notices are ignored.
     */
    private static void declareTetheringCallbacks(DexMaker dexMaker, TypeId<?> typeId) {
        MethodId<?, Void> tetheringStartedMethod = typeId.getMethod(TypeId.VOID, "onTetheringStarted", new TypeId[0]);
        MethodId<?, Void> tetheringFailedMethod = typeId.getMethod(TypeId.VOID, "onTetheringFailed", new TypeId[0]);
        dexMaker.declare(tetheringStartedMethod, 1).returnVoid();
        dexMaker.declare(tetheringFailedMethod, 1).returnVoid();
    }
}
