/*
 * Supplies the tmsdk library with an identifier through an ExtraInfoFetcher. Each getImeiHash call
 * first asks a fixed content provider for a stored id. If that gives null or an empty string, it
 * falls back to a random UUID that is generated once and kept through SharePreferenceUtil, so
 * later calls return the same value.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.setting.SharePreferenceUtil;

import java.util.UUID;

import tmsdk.common.ExtraInfoFetcher;
import tmsdk.common.TMSDKContext;

public class CallTMSUtilsFlavors {
    /**
     * A null Bundle or a missing key both give null.
     */
    private static String getOnePlusUUID(Context context) {
        Uri uri = Uri.parse("content://com.ixlalor.security.database.SafeProvider");
        Bundle result = context.getContentResolver().call(uri, "query_oneplus_security_uuid", null, null);
        if (result != null) {
            return result.getString("op_security_uuid", null);
        }
        return null;
    }

    /**
     * Only installs the fetcher; the lookup runs each time the library calls getImeiHash, not now.
     */
    public static void replaceIMEI(final Context context) {
        Log.i("CallTMSUtilsFlavors", "Ask GUUID.");
        TMSDKContext.setExtraInfoFetcher(new ExtraInfoFetcher() {
            @Override
            public String getImeiHash() {
                String uuid = CallTMSUtilsFlavors.getOnePlusUUID(context);
                if (TextUtils.isEmpty(uuid)) {
                    Log.i("CallTMSUtilsFlavors", "OnePlus GUUID is null.");
                    uuid = CallTMSUtilsFlavors.getOwnOnePlusUUID(context);
                }
                return uuid;
            }
        });
    }

    /**
     * A new UUID is generated and stored only when none is saved yet.
     */
    private static String getOwnOnePlusUUID(Context context) {
        String uuid = SharePreferenceUtil.getSdkUuid(context);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharePreferenceUtil.setSdkUuid(context, uuid);
        }
        return uuid;
    }
}
