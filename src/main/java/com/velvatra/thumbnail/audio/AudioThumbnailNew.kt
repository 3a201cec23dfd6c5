package com.velvatra.thumbnail.audio

/**
 * The model of an audio file's cover: the file's path, modified time and size.
 */
data class AudioThumbnailNew(val path: String, val modifiedTime: Long, val size: Long)
