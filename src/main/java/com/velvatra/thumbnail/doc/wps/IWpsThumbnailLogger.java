package com.velvatra.thumbnail.doc.wps;

import androidx.annotation.Keep;

/**
 * The log the WPS thumbnail loader writes to, handed in by whoever creates the loader.
 */
@Keep
public interface IWpsThumbnailLogger {
}
