/*
 * Reports how a thumbnail load ended: a result Uri or the failure cause.
 */
package com.velvatra.thumbnail.doc;

import android.net.Uri;

import androidx.annotation.Keep;

@Keep
public interface IDocThumbnailCallback {
    void onDataReady(Uri uri);

    void onLoadFailed(Throwable cause);
}
