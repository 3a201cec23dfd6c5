/*
 * Contract for a document thumbnail loader: support check, loading at a requested size with a
 * callback, per-document cancellation and release.
 */
package com.velvatra.thumbnail.doc;

import androidx.annotation.Keep;

@Keep
public interface IDocThumbnailLoader {
    void cancel(DocThumbnail docThumbnail);

    boolean getShallSampleBitmap();

    boolean isSupported();

    void loadThumbnail(DocThumbnail docThumbnail, int width, int height, IDocThumbnailCallback callback);

    void release();
}
