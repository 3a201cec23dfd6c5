/*
 * Connects this app to the cloud disk service through a bound binder and hands it file Uris for
 * upload, either by launching an activity or by a direct background call. One shared manager holds
 * the application context, the ServiceConnection and the binder. init must run first and off the
 * main thread, because binding is synchronous and blocks until the connection callback fires or
 * the waits run out. The callback and the binding method share the lock object for wait and
 * notify, and the volatile connected flag tells the waiting loop when the binder is ready. Results
 * are FileEntry objects: code 0 for success, 1 for failure and 2 for bad Uris.
 */
package cloud.belrafen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.heytap.sdk.clouddisk.FileEntry;
import com.heytap.sdk.clouddisk.ICloudDisk;

import java.util.ArrayList;
import java.util.List;

import cloudutil.CloudLog;
import cloudutil.CloudPackageUtils;
import cloudutil.CollectionUtils;
import cloudutil.IntentUtils;

public class CloudDiskManager {
    /**
     * Log tag passed to every CloudLog call in this class.
     */
    public static String TAG = "a";
    public Context context;
    public ICloudDisk cloudDisk;
    public CloudDiskConnection connection;
    /**
     * Set by init; checkInitialized throws until it is true and a context is stored.
     */
    public boolean initialized = false;
    /**
     * Volatile because the wait loop in bindSyncService reads it outside the lock while the
     * connection callback writes it on another thread.
     */
    public volatile boolean connected = false;
    /**
     * Monitor for wait and notify between bindSyncService and CloudDiskConnection. It is separate
     * from the instance monitor that the synchronized bindSyncService holds, so the callback can
     * take it while a bind is in progress.
     */
    public final Object lock = new Object();

    public static volatile CloudDiskManager instance = null;

    /**
     * Double-checked locking: the volatile field lets the second null check under the class lock
     * see a completed instance, so only one manager is created even when threads race.
     */
    public static CloudDiskManager getInstance() {
        if (instance == null) {
            synchronized (CloudDiskManager.class) {
                if (instance == null) {
                    instance = new CloudDiskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns code 1 for a null context without touching any state. Otherwise it throws on the
     * main thread, stores the application context and returns the result of a blocking bind.
     */
    public FileEntry init(Context context) {
        if (context == null) {
            return new FileEntry(1, "context is null");
        }
        checkNotMainThread();
        this.context = context.getApplicationContext();
        this.initialized = true;
        return bindSyncService();
    }

    /**
     * Each check returns false with a log line: no cloud package, the package reported as
     * unsupported, the module config not enabled, and finally the installed package's metadata
     * flag, which defaults to false when it is absent.
     */
    public static boolean isBackgroundUploadSupported(Context context) {
        String cloudPackage = CloudPackageUtils.getCloudPackageName(context);
        if (TextUtils.isEmpty(cloudPackage)) {
            CloudLog.error(TAG, "cloud service is not installed");
            return false;
        }
        if (CloudPackageUtils.getUnsupportedPackageName().equals(cloudPackage)) {
            CloudLog.error(TAG, "cloud service is " + cloudPackage);
            return false;
        } else if (!isModuleSupported(context)) {
            CloudLog.error(TAG, "is not SupportCloudDisk");
            return false;
        } else {
            PackageManager packageManager = context.getPackageManager();
            try {
                // Without GET_META_DATA, metaData is null.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(cloudPackage, PackageManager.GET_META_DATA);
                if (applicationInfo.metaData != null) {
                    return applicationInfo.metaData.getBoolean("com.heytap.cloud.SUPPORT_BACKGROUND_UPLOAD", false);
                }
                CloudLog.error(TAG, "appInfo.metaData is null");
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                CloudLog.error(TAG, "pm.NameNotFoundException:" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Only a config value of exactly 1 counts as supported; any other value yields false.
     */
    public static boolean isModuleSupported(Context context) {
        int moduleSupport = CloudPackageUtils.getModuleConfig(context, "cloud_belrafen", "key_module_support");
        CloudLog.info(TAG, String.valueOf(moduleSupport));
        return moduleSupport == 1;
    }

    /**
     * Returns silently when the context is null, the cloud service fails the legality check, the
     * package is empty or no activity resolves the intent, so callers get no signal when nothing
     * was opened.
     */
    public static void startCloudDriverActivity(Context context) {
        if (context == null || !CloudPackageUtils.isCloudServiceLegal(context)) {
            return;
        }
        String cloudPackage = CloudPackageUtils.getCloudPackageName(context);
        if (TextUtils.isEmpty(cloudPackage)) {
            CloudLog.error(TAG, "startCloudDriverActivity. cloud not installed.");
            return;
        }
        Intent intent = new Intent("cloud.intent.action.clouddisk.home");
        intent.setPackage(cloudPackage);
        intent.putExtra("from_package", context.getPackageName());
        if (IntentUtils.isIntentAvailable(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when the activity is actually started; for example, an empty list fails
     * the first check and returns false before any permission is granted.
     */
    public static boolean sendPathUris(Context context, ArrayList<Uri> arrayList) {
        if (context == null || CollectionUtils.isEmpty(arrayList) || !CloudPackageUtils.isCloudServiceLegal(context)) {
            CloudLog.error(TAG, "sendPaths2CloudDriver: context and paths should not be null!");
            return false;
        }
        String cloudPackage = CloudPackageUtils.getCloudPackageName(context);
        if (TextUtils.isEmpty(cloudPackage)) {
            CloudLog.error(TAG, "sendPathUris2CloudDriver. cloud not installed.");
            return false;
        } else {
            for (Uri uri : arrayList) {
                // Mode 3 combines the read (1) and write (2) Uri grant flags so the cloud package
                // can open each Uri. The grants happen before the intent availability check, so
                // they stay in place even when false is returned.
                context.grantUriPermission(cloudPackage, uri, 3);
            }
            Intent intent = new Intent("cloud.intent.action.clouddisk.operate");
            intent.setPackage(cloudPackage);
            intent.putParcelableArrayListExtra("upload_uri_list", arrayList);
            intent.putExtra("from_package", context.getPackageName());
            intent.putExtra("intent_operate_type", 3);
            if (IntentUtils.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    /**
     * Receives the binder lifecycle callbacks and, as an inner class, writes directly into the
     * enclosing manager's fields.
     */
    public class CloudDiskConnection implements ServiceConnection {
        public CloudDiskConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CloudLog.debug("CloudDiskConnection", "onServiceConnected: ");
            synchronized (CloudDiskManager.this.lock) {
                try {
                    CloudDiskManager.this.cloudDisk = ICloudDisk.Stub.asInterface(iBinder);
                } finally {
                    CloudDiskManager.this.lock.notifyAll();
                }
            }
            // Publishes the binder and sets connected under the lock, then wakes any thread
            // waiting in bindSyncService.
            synchronized (CloudDiskManager.this.lock) {
                CloudDiskManager.this.cloudDisk = ICloudDisk.Stub.asInterface(iBinder);
                CloudDiskManager.this.connected = true;
                CloudDiskManager.this.lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CloudLog.debug("CloudDiskConnection", "onServiceDisconnected: ");
            // Clearing cloudDisk makes the next bindSyncService call unbind this connection and
            // bind afresh.
            synchronized (CloudDiskManager.this.lock) {
                CloudDiskManager.this.connected = false;
                CloudDiskManager.this.cloudDisk = null;
            }
        }
    }

    /**
     * Throws a RuntimeException when the caller's looper is the main looper; bindSyncService can
     * block for seconds, which would freeze the UI thread.
     */
    public final void checkNotMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("can't call on main thread");
        }
    }

    /**
     * Precondition for uploadFileInBackground; init sets both fields.
     */
    public final void checkInitialized() {
        if (this.context == null || !this.initialized) {
            throw new RuntimeException("you must call init before");
        }
    }

    /**
     * Checks run in order: initialized, off the main thread, background upload supported, then
     * bound. After that every Uri is validated and granted, and a single remote getFileInfo call
     * returns the service's own FileEntry.
     */
    public FileEntry uploadFileInBackground(List<Uri> list) {
        checkInitialized();
        checkNotMainThread();
        if (!isBackgroundUploadSupported(this.context)) {
            return new FileEntry(1, "cloud service do not support background upload");
        }
        FileEntry bindSyncService = bindSyncService();
        if (bindSyncService.getCode() != 0) {
            return bindSyncService;
        }
        String cloudPackage = CloudPackageUtils.getCloudPackageName(this.context);
        if (list != null && !list.isEmpty()) {
            for (Uri uri : list) {
                // A null or empty Uri aborts with code 2, but any Uris earlier in the list have
                // already been granted by then.
                if (uri != null && !uri.equals(Uri.EMPTY)) {
                    this.context.grantUriPermission(cloudPackage, uri, 3);
                } else {
                    CloudLog.error(TAG, "Uri is null or empty when background upload");
                    return new FileEntry(2, "Uri can't be empty");
                }
            }
            // onServiceDisconnected can clear the binder between the bind above and this point, so
            // it is checked again here.
            if (this.cloudDisk != null) {
                try {
                    FileEntry fileInfo = this.cloudDisk.getFileInfo(list, this.context.getPackageName());
                    if (fileInfo.getCode() != 0) {
                        CloudLog.error(TAG, "error from cloud service, msg is " + fileInfo.getName());
                    }
                    return fileInfo;
                } catch (RemoteException e) {
                    CloudLog.error(TAG, "uploadFileInBackground: call error: " + e.getMessage());
                    // Remote failures become a code 1 entry carrying the exception message instead
                    // of being thrown to the caller.
                    return new FileEntry(1, "uploadFileInBackground: call error: " + e.getMessage());
                }
            }
            CloudLog.error(TAG, "uploadFileInBackground: binder is null");
            return new FileEntry(1, "uploadFileInBackground: binder is null");
        }
        CloudLog.error(TAG, "paths is null or is empty");
        return new FileEntry(2, "paths is null or is empty");
    }

    /**
     * Synchronized so concurrent callers cannot create two connections. It rebinds only when the
     * binder or the connection is missing; when both exist it skips straight to reporting the
     * connected flag.
     */
    public final synchronized FileEntry bindSyncService() {
        if (this.context != null && CloudPackageUtils.isCloudServiceLegal(this.context)) {
            if (this.cloudDisk == null || this.connection == null) {
                CloudLog.debug(TAG, "mBinder is null, start bind.");
                // A stale connection left after a disconnect is unbound first. Unbind errors are
                // logged and ignored so the rebind still goes ahead.
                if (this.connection != null) {
                    try {
                        this.context.unbindService(this.connection);
                    } catch (Exception e) {
                        CloudLog.error(TAG, "unbindService error: " + e.getMessage());
                    }
                    this.connection = null;
                }
                String cloudPackage = CloudPackageUtils.getCloudPackageName(this.context);
                if (TextUtils.isEmpty(cloudPackage)) {
                    CloudLog.error(TAG, "bindSyncServiceBlock. TextUtils.isEmpty(targetName) is true.");
                    return new FileEntry(1, "Cloud package name is empty");
                }
                CloudDiskConnection cloudDiskConnection = new CloudDiskConnection();
                Intent intent = new Intent("cloud.intent.action.clouddisk.service");
                intent.setPackage(cloudPackage);
                // A null result means no service matched the intent, and the bind is abandoned
                // with code 1.
                Intent explicitIntent = CloudPackageUtils.getExplicitIntent(this.context, intent);
                if (explicitIntent == null) {
                    return new FileEntry(1, "ExplicitIntent is null");
                }
                boolean bound = false;
                try {
                    // Exceptions from bindService are logged and treated as failure.
                    if (this.context.bindService(explicitIntent, cloudDiskConnection, Context.BIND_AUTO_CREATE)) {
                        bound = true;
                    }
                } catch (Exception e) {
                    CloudLog.error(TAG, "bindService error: " + e.getMessage());
                }
                if (bound) {
                    CloudLog.info(TAG, "bindSyncServiceBlock success !");
                    this.connection = cloudDiskConnection;
                    // Waits up to three times, each time longer, for the service to connect
                    int i = 0;
                    // Waits 3000, then 6000, then 9000 ms, so at most 18 seconds pass. A notifyAll
                    // from onServiceConnected ends a wait early, and the loop exits once connected
                    // is true.
                    while (i < 3 && !this.connected) {
                        i++;
                        synchronized (this.lock) {
                            try {
                                this.lock.wait(i * 3000);
                            } catch (Exception e) {
                                CloudLog.error(TAG, "bindService e:" + e.getMessage());
                            }
                        }
                    }
                } else {
                    CloudLog.error(TAG, "bindSyncServiceBlock failed !");
                    return new FileEntry(1, "bindResult is false");
                }
            }
            // Also reached directly, without binding, when a binder and a connection already
            // exist.
            if (this.connected) {
                return new FileEntry(0, "Success");
            }
            CloudLog.error(TAG, "bindSyncServiceBlock. mIsServuceConnected is false.");
            return new FileEntry(1, "mIsServuceConnected is false");
        }
        // Returned when init has not stored a context or the cloud service fails the legality
        // check.
        return new FileEntry(1, "context is null or context is not cloud service legeal");
    }
}
