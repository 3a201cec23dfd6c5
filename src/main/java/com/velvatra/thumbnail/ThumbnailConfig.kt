package com.velvatra.thumbnail

import android.content.Context

/**
 * What a thumbnail load runs with: the context whose application the loaders use.
 */
class ThumbnailConfig(val context: Context)
