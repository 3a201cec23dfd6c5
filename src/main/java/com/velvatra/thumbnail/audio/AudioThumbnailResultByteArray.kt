package com.velvatra.thumbnail.audio

/**
 * The encoded picture embedded in an audio file, or null when it holds none.
 */
class AudioThumbnailResultByteArray(val bytes: ByteArray?)
