/*
 * Builds a document thumbnail loader from an Android Context and a logger; Keep stops shrinkers
 * from renaming it.
 */
package com.velvatra.thumbnail.doc.wps;

import android.content.Context;

import androidx.annotation.Keep;

import com.velvatra.thumbnail.doc.IDocThumbnailLoader;

@Keep
public interface IWpsDocThumbnailFactory {
    IDocThumbnailLoader createWpsThumbnailLoader(Context context, IWpsThumbnailLogger logger);
}
