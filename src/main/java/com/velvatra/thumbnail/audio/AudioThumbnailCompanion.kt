package com.velvatra.thumbnail.audio

/**
 * The companion of [AudioThumbnailResultByteArrayFactory].
 */
class AudioThumbnailCompanion
