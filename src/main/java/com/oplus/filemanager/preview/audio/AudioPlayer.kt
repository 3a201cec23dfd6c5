/*
 * Defines the playback contract the preview uses: control calls, setters that return the player so
 * they can be chained, and four single-method listener interfaces for prepare, progress, play
 * state and error events. The Factory companion builds the TBLPreviewAudioPlayer implementation
 * for a given context.
 */
package com.oplus.filemanager.preview.audio

import android.content.Context
import android.net.Uri

interface AudioPlayer {

    fun isPlaying(): Boolean

    fun seekTo(position: Long, fromUser: Boolean)

    fun pause()

    fun resume()

    fun release()

    /**
     * Returns Unit, unlike the listener and stream setters, so it ends a setter chain.
     */
    fun setDataSource(uri: Uri)

    fun setStreamId(streamId: Long): AudioPlayer

    fun setPreparedListener(listener: PreparedListener?): AudioPlayer

    fun setStateListener(listener: PlayStateListener?): AudioPlayer

    fun setProgressListener(listener: ProgressListener?): AudioPlayer

    fun setErrorListener(listener: ErrorListener?): AudioPlayer

    fun setSpeed(speed: Float)

    fun getSpeed(): Float

    interface ProgressListener {
        fun onProgress(progress: Long, duration: Long)
    }

    interface PlayStateListener {
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    interface PreparedListener {
        fun onPrepared(isPlayStarted: Boolean)
    }

    interface ErrorListener {
        fun onError(what: Int, extra: Int, dispString: String?)
    }

    companion object Factory {

        fun createPlayer(context: Context): AudioPlayer = TBLPreviewAudioPlayer(context)
    }
}
