/*
 * Answers context-data queries and syncs by logging an error and returning null, whatever
 * CastConfig or refresh value arrives, so callers receive null from both methods.
 */
package com.oplus.cast.service.sdk.router;

import android.util.Log;

import com.oplus.cast.service.sdk.CastConfig;
import com.oplus.cast.service.sdk.IContextDataSource;

public class OCContextDataSource extends IContextDataSource.Stub {
    @Override // com.oplus.cast.service.sdk.IContextDataSource
    public CastConfig queryContextData(CastConfig castConfig, boolean refresh) {
        Log.e("OCContextDataSource", "mContextDataSource is NULL");
        return null;
    }

    @Override // com.oplus.cast.service.sdk.IContextDataSource
    public CastConfig syncContextData(CastConfig castConfig, boolean refresh) {
        Log.e("OCContextDataSource", "mContextDataSource is NULL");
        return null;
    }
}
