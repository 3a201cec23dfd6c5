/*
 * Extends the audio player contract with video output: a TextureView surface, a size listener and
 * a start position. Each inherited setter is narrowed to return VideoPlayer so calls can chain,
 * and a factory builds the implementation.
 */
package com.oplus.filemanager.preview.video

import android.content.Context
import android.view.TextureView
import com.oplus.filemanager.preview.audio.AudioPlayer

interface VideoPlayer : AudioPlayer {

    interface VideoSizeListener {
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    override fun setStreamId(streamId: Long): VideoPlayer
    override fun setStateListener(listener: AudioPlayer.PlayStateListener?): VideoPlayer
    override fun setErrorListener(listener: AudioPlayer.ErrorListener?): VideoPlayer
    override fun setPreparedListener(listener: AudioPlayer.PreparedListener?): VideoPlayer
    /**
     * release in the video preview passes null here when no error was reported.
     */
    fun setSurface(surface: TextureView?): VideoPlayer
    override fun setProgressListener(listener: AudioPlayer.ProgressListener?): VideoPlayer
    fun setOnSizeListener(listener: VideoSizeListener?): VideoPlayer
    fun setPosition(position: Long): VideoPlayer

    companion object Factory {

        /**
         * Each call builds a new player, so callers that want to share one player must keep the
         * instance.
         */
        fun create(context: Context): VideoPlayer {
            return VideoPlayerImpl(context)
        }

    }
}
