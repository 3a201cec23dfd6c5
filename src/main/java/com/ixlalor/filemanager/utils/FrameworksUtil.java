/*
 * Reaches framework methods that are not called directly by invoking each one through reflection:
 * a helper looks the method up by name, makes it accessible, and invokes it either statically or
 * on a passed manager object. On any exception it prints the stack trace and, where it has a
 * result, returns a fallback of null, false or 0. Most helpers target static DocumentsContract
 * calls. The two binder helpers first turn an IBinder into a service interface through its
 * Stub.asInterface. The only state shared between calls is the lazily built tracker instance used
 * by onClickEvent.
 */
package com.ixlalor.filemanager.utils;

import android.app.DownloadManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixlalor.filemanager.FilemanagerApplication;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FrameworksUtil {
    public static final String FORMAT = "format";
    /**
     * Also passed, as an equal literal, as the event name in onClickEvent.
     */
    public static final String TAG = "OPFileManager";
    /**
     * Tracker instance created on first use; it stays null when the tracker class cannot be loaded
     * or built, so every later onClickEvent repeats the lookup.
     */
    private static Object mAppTrackerClass;

    /**
     * Records one key/value event. If no tracker exists yet, it builds one through the tracker's
     * Context constructor with the application instance. It then calls the tracker's
     * onEvent(String, Map) with a single-entry map. When the class cannot be loaded, the
     * ClassNotFoundException is caught, the second block is skipped and the event is dropped.
     */
    public static void onClickEvent(String key, String value) {
        if (mAppTrackerClass == null) {
            Class<?> clazz;
            try {
                clazz = Class.forName("net.oneplus.odm.insight.tracker.AppTracker");
                if (clazz != null) {
                    Constructor<?> ctor = clazz.getConstructor(Context.class);
                    ctor.setAccessible(true);
                    mAppTrackerClass = ctor.newInstance(FilemanagerApplication.getInstance());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mAppTrackerClass != null) {
            HashMap<String, String> data = new HashMap<>();
            data.put(key, value);
            try {
                // getDeclaredMethod searches only the tracker's own class, so an onEvent inherited
                // from a superclass is not found and the event is dropped.
                Method method = mAppTrackerClass.getClass().getDeclaredMethod("onEvent", new Class[]{String.class, Map.class});
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(mAppTrackerClass, new Object[]{"OPFileManager", data});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the String produced by DocumentsContract.getPathDocument(resolver, uri). getMethod
     * finds only public methods, so when it is absent a NoSuchMethodException is caught and null
     * comes back, as it does when the call itself throws.
     */
    public static String getPathDocument(ContentResolver resolver, Uri uri) {
        String pathDocument = null;
        try {
            Method getPathDocumentMethod = DocumentsContract.class.getMethod("getPathDocument", new Class[]{ContentResolver.class, Uri.class});
            if (getPathDocumentMethod != null) {
                getPathDocumentMethod.setAccessible(true);
                return (String) getPathDocumentMethod.invoke(null, new Object[]{resolver, uri});
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return pathDocument;
        }
    }

    /**
     * Fetches a thumbnail for documentUri from the provider behind client through
     * DocumentsContract.getDocumentThumbnail, passing size and signal through unchanged; null
     * covers both a failed reflective call and a null framework result.
     */
    public static Bitmap getDocumentThumbnail(ContentProviderClient client, Uri documentUri, Point size, CancellationSignal signal) {
        Bitmap bitmap = null;
        Class cls = DocumentsContract.class;
        try {
            Method getDocumentThumbnailMethod = cls.getMethod("getDocumentThumbnail", new Class[]{ContentProviderClient.class, Uri.class, Point.class, CancellationSignal.class});
            if (getDocumentThumbnailMethod != null) {
                getDocumentThumbnailMethod.setAccessible(true);
                return (Bitmap) getDocumentThumbnailMethod.invoke(null, new Object[]{client, documentUri, size, signal});
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Calls DocumentsContract.createDocument with mimeType and displayName under parentDocumentUri
     * and returns the Uri it reports; any failure falls through to the initial null.
     */
    public static Uri createDocument(ContentProviderClient client, Uri parentDocumentUri, String mimeType, String displayName) {
        Uri uri = null;
        Class cls = DocumentsContract.class;
        try {
            Method createDocumentMethod = cls.getMethod("createDocument", new Class[]{ContentProviderClient.class, Uri.class, String.class, String.class});
            if (createDocumentMethod != null) {
                createDocumentMethod.setAccessible(true);
                return (Uri) createDocumentMethod.invoke(null, new Object[]{client, parentDocumentUri, mimeType, displayName});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * The outcome is not reported to the caller: a failed lookup or a provider error is only
     * printed.
     */
    public static void deleteDocument(ContentProviderClient client, Uri documentUri) {
        try {
            Method deleteDocumentMethod = DocumentsContract.class.getMethod("deleteDocument", new Class[]{ContentProviderClient.class, Uri.class});
            if (deleteDocumentMethod != null) {
                deleteDocumentMethod.setAccessible(true);
                deleteDocumentMethod.invoke(null, new Object[]{client, documentUri});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Uri the framework rename call hands back for documentUri, or null when the call
     * is missing or throws.
     */
    public static Uri renameDocument(ContentProviderClient client, Uri documentUri, String displayName) {
        try {
            Method renameDocumentMethod = DocumentsContract.class.getMethod("renameDocument", new Class[]{ContentProviderClient.class, Uri.class, String.class});
            if (renameDocumentMethod != null) {
                renameDocumentMethod.setAccessible(true);
                return (Uri) renameDocumentMethod.invoke(null, new Object[]{client, documentUri, displayName});
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the Uri produced by DocumentsContract.setManageMode(uri); on failure callers get
     * null rather than the uri they passed in.
     */
    public static Uri setManageMode(Uri uri) {
        try {
            Method setManageModeMethod = DocumentsContract.class.getMethod("setManageMode", new Class[]{Uri.class});
            if (setManageModeMethod != null) {
                setManageModeMethod.setAccessible(true);
                return (Uri) setManageModeMethod.invoke(null, new Object[]{uri});
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks the setter up on dm's runtime class. Boolean.TYPE matches a primitive boolean
     * parameter, and the value is boxed because Method.invoke takes an Object array.
     */
    public static void setAccessAllDownloads(DownloadManager dm, boolean accessAllDownloads) {
        try {
            Method setAccessAllDownloadsMethod = dm.getClass().getMethod("setAccessAllDownloads", new Class[]{Boolean.TYPE});
            if (setAccessAllDownloadsMethod != null) {
                setAccessAllDownloadsMethod.setAccessible(true);
                setAccessAllDownloadsMethod.invoke(dm, new Object[]{Boolean.valueOf(accessAllDownloads)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the system property named key, read through
     * SystemProperties.get(String), so any property can be read whatever the method name says;
     * null only when the reflective call fails.
     */
    public static String getDeviceName(String key) {
        String id = null;
        try {
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            if (spClass != null) {
                Method method = spClass.getMethod("get", new Class[]{String.class});
                if (method != null) {
                    method.setAccessible(true);
                    id = (String) method.invoke(null, new Object[]{key});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the binder that ServiceManager.getService holds under the service name id, the kind
     * of binder setPortForwardRules and getAuthenticatedPackage take; null if reflection fails.
     */
    public static IBinder getIBinder(String id) {
        IBinder iBinder = null;
        try {
            Class<?> spClass = Class.forName("android.os.ServiceManager");
            if (spClass != null) {
                Method method = spClass.getMethod("getService", new Class[]{String.class});
                if (method != null) {
                    method.setAccessible(true);
                    iBinder = (IBinder) method.invoke(null, new Object[]{id});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iBinder;
    }

    /**
     * Wraps binder as the network management service interface via Stub.asInterface, then calls
     * setPortForwardRules(enable, dstAddr, dstPort, clientPort) on it. The boolean reports only
     * whether that call completed without an exception.
     */
    public static boolean setPortForwardRules(IBinder binder, boolean enable, String dstAddr, String dstPort, String clientPort) {
        boolean success = false;
        Object object = null;
        Class<?> stub;
        Method asInterface;
        try {
            stub = Class.forName("android.os.INetworkManagementService$Stub");
            if (stub != null) {
                asInterface = stub.getMethod("asInterface", new Class[]{IBinder.class});
                if (asInterface != null) {
                    asInterface.setAccessible(true);
                    object = asInterface.invoke(null, new Object[]{binder});
                }
            }
            if (object != null) {
                // Looked up on the runtime class of the object asInterface returned, not on the
                // interface type.
                Method setPortForwardRulesMethod = object.getClass().getDeclaredMethod("setPortForwardRules", new Class[]{Boolean.TYPE, String.class, String.class, String.class});
                if (setPortForwardRulesMethod != null) {
                    // Set before invoking: if invoke throws, the catch resets it to false, and a
                    // null interface leaves it false from the start.
                    success = true;
                    setPortForwardRulesMethod.setAccessible(true);
                    setPortForwardRulesMethod.invoke(object, new Object[]{Boolean.valueOf(enable), dstAddr, dstPort, clientPort});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Maps the volume id to its volume info through StorageManager.findVolumeById and takes that
     * volume's directory from getPath(). It returns the directory's total bytes when isFull is
     * true and its usable bytes otherwise. An unknown id leaves volumeInfo null and yields 0. A
     * null path makes the File call throw, which is caught and also yields 0.
     */
    public static long getPhoneSize(StorageManager sm, String id, boolean isFull) {
        Object volumeInfo = null;
        long size = 0;
        try {
            Method findVolumeByIdMethod = sm.getClass().getMethod("findVolumeById", new Class[]{String.class});
            if (findVolumeByIdMethod != null) {
                findVolumeByIdMethod.setAccessible(true);
                volumeInfo = findVolumeByIdMethod.invoke(sm, new Object[]{id});
            }
            if (volumeInfo != null) {
                Method getPathMethod = volumeInfo.getClass().getMethod("getPath", new Class[0]);
                if (getPathMethod != null) {
                    getPathMethod.setAccessible(true);
                    File file = (File) getPathMethod.invoke(volumeInfo, new Object[0]);
                    return isFull ? file.getTotalSpace() : file.getUsableSpace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Reads the haptic_feedback_enabled system setting, defaulting to 1 when unset. The failure
     * value is 0, the same as a stored 0, so a failed read looks like feedback turned off.
     */
    public static int getIntForUser(ContentResolver cr) {
        try {
            Method getIntForUserMethod = Settings.System.class.getMethod("getIntForUser", new Class[]{ContentResolver.class, String.class, Integer.TYPE, Integer.TYPE});
            if (getIntForUserMethod != null) {
                getIntForUserMethod.setAccessible(true);
                // -2 selects the current user
                return ((Integer) getIntForUserMethod.invoke(null, new Object[]{cr, "haptic_feedback_enabled", Integer.valueOf(1), Integer.valueOf(-2)})).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Logs the requested state, then switches mobile data through setDataEnabled(boolean) on the
     * given TelephonyManager; any exception from the lookup or the call is printed and ignored.
     */
    public static void setDataEnabled(TelephonyManager telephonyManager, boolean enable) {
        LogUtil.printAppLog("setDataEnabled() enable = " + enable);
        try {
            Method setDataEnabledMethod = telephonyManager.getClass().getMethod("setDataEnabled", new Class[]{Boolean.TYPE});
            if (setDataEnabledMethod != null) {
                setDataEnabledMethod.setAccessible(true);
                setDataEnabledMethod.invoke(telephonyManager, new Object[]{Boolean.valueOf(enable)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the mobile data state from getDataEnabled(); false is also the result when the call
     * is missing or throws.
     */
    public static boolean getDataEnabled(TelephonyManager telephonyManager) {
        boolean success = false;
        try {
            Method getDataEnabledMethod = telephonyManager.getClass().getMethod("getDataEnabled", new Class[0]);
            if (getDataEnabledMethod != null) {
                getDataEnabledMethod.setAccessible(true);
                success = ((Boolean) getDataEnabledMethod.invoke(telephonyManager, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Wraps fpBinder as the fingerprint service interface with the same asInterface steps as
     * setPortForwardRules. It returns the package name that the interface's
     * getAuthenticatedPackage() reports, or null if any step fails or no interface is produced.
     */
    public static String getAuthenticatedPackage(IBinder fpBinder) {
        Object object = null;
        String packageName = null;
        Class<?> stub;
        Method asInterface;
        try {
            stub = Class.forName("android.hardware.fingerprint.IFingerprintService$Stub");
            if (stub != null) {
                asInterface = stub.getMethod("asInterface", new Class[]{IBinder.class});
                if (asInterface != null) {
                    asInterface.setAccessible(true);
                    object = asInterface.invoke(null, new Object[]{fpBinder});
                }
            }
            if (object != null) {
                Method getAuthenticatedPackageMethod = object.getClass().getDeclaredMethod("getAuthenticatedPackage", new Class[0]);
                if (getAuthenticatedPackageMethod != null) {
                    getAuthenticatedPackageMethod.setAccessible(true);
                    packageName = (String) getAuthenticatedPackageMethod.invoke(object, new Object[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }
}
