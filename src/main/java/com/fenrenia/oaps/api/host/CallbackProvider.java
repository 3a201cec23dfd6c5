/*
 * Lets callbacks be registered under a string key, then invoked with a Bundle or removed, all
 * through ContentProvider.call. A caller must hold a fixed permission and be this app or one of
 * three packages given by TrustedPackages; only this app may add. Every path returns null.
 */
package com.fenrenia.oaps.api.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.fenrenia.oaps.api.host.callback.IHostCallback;

import util.TrustedPackages;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackProvider extends ContentProvider {

    /**
     * Keyed by the bundle's "ckey"; a repeated add under one key replaces the earlier entry.
     * ConcurrentHashMap rejects null keys, so a bundle with no "ckey" throws NullPointerException
     * on add, delete or invoke.
     */
    private Map<String, WeakReference<IHostCallback>> mHostCallbacks = new ConcurrentHashMap<String, WeakReference<IHostCallback>>();

    @Override
    public Bundle call(String method, String extra,
                       Bundle bundle) {
        long pid = Binder.getCallingPid();
        long uid = Binder.getCallingUid();
        String callingPackages = getCallingPackages(getContext(), pid, uid);
        // Nothing happens unless a context exists and the calling package holds the permission.
        if (null != getContext() && getContext().getPackageManager().checkPermission(
                "oppo.permission.OPPO_COMPONENT_SAFE", callingPackages) == PackageManager.PERMISSION_GRANTED) {
            String packageName = getContext().getPackageName();
            // 只接受本应用或受信任应用的调用
            if ((packageName != null && packageName.equals(callingPackages)) || TrustedPackages.getPrimaryTrustedPackage().equals(callingPackages) ||
                    TrustedPackages.getSecondaryTrustedPackage().equals(callingPackages)|| TrustedPackages.getTertiaryTrustedPackage().equals(callingPackages)) {
                // A null or empty bundle is ignored for every method, delete included.
                if (null != bundle && !bundle.isEmpty()) {
                    String callbackKey = bundle.getString("ckey");
                    // add needs the caller to be this app itself; a trusted package calling add
                    // matches no branch and has no effect.
                    if ("add".equals(method) && packageName != null && packageName.equals(callingPackages)) {
                        Serializable serializable = bundle.getSerializable("cb");
                        // The "cb" value must be an IHostCallback; anything else is dropped
                        // without error. Only a WeakReference is kept, so the callback lives as
                        // long as something else holds it, and a collected one is skipped on
                        // invoke.
                        if (serializable instanceof IHostCallback) {
                            mHostCallbacks.put(callbackKey, new WeakReference<IHostCallback>((IHostCallback) serializable));
                        }
                    } else if ("delete".equals(method)) {
                        mHostCallbacks.remove(callbackKey);
                    } else if ("invoke".equals(method)) {
                        WeakReference<IHostCallback> callbackRef = mHostCallbacks.get(callbackKey);
                        if (callbackRef != null) {
                            IHostCallback callback = callbackRef.get();
                            if (null != callback) {
                                // The whole bundle, "ckey" included, is handed to the callback
                                // along with this provider's context.
                                callback.callback(getContext(), bundle);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private String getCallingPackages(Context context, long pid, long uid) {
        return getCallingPackage();
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
