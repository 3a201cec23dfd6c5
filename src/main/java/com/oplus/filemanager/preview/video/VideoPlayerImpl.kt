/*
 * Reuses the audio preview player and adds video through a VideoPlaybackController. The listener
 * setters call the audio implementation and return this as a VideoPlayer so calls chain, while the
 * surface, size listener and start position go to the controller. The controller follows a
 * TextureView's SurfaceTexture and wraps it in a Surface. It swaps that surface into the player on
 * the playback handler, releasing the previous one there. A player attached later gets the current
 * surface and the size listener, and once ready it seeks to the start position.
 */
package com.oplus.filemanager.preview.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.oplus.filemanager.preview.audio.AudioPlayer
import com.oplus.filemanager.preview.audio.TBLPreviewAudioPlayer
import com.oplus.tblplayer.IMediaPlayer

/**
 * The video preview's player (VideoPlayer.create): the audio preview player's playback thread and
 * focus handling, drawing into a TextureView, reporting the video's size and starting at a set
 * position.
 */
class VideoPlayerImpl(context: Context) : TBLPreviewAudioPlayer(context), VideoPlayer {

    override val controller: VideoPlaybackController = VideoPlaybackController(context.applicationContext)

    override fun setStreamId(streamId: Long): VideoPlayer = apply { super.setStreamId(streamId) }

    override fun setStateListener(listener: AudioPlayer.PlayStateListener?): VideoPlayer =
        apply { super.setStateListener(listener) }

    override fun setErrorListener(listener: AudioPlayer.ErrorListener?): VideoPlayer =
        apply { super.setErrorListener(listener) }

    override fun setPreparedListener(listener: AudioPlayer.PreparedListener?): VideoPlayer =
        apply { super.setPreparedListener(listener) }

    override fun setProgressListener(listener: AudioPlayer.ProgressListener?): VideoPlayer =
        apply { super.setProgressListener(listener) }

    override fun setSurface(surface: TextureView?): VideoPlayer = apply { controller.setTextureView(surface) }

    override fun setOnSizeListener(listener: VideoPlayer.VideoSizeListener?): VideoPlayer =
        apply { controller.sizeListener = listener }

    override fun setPosition(position: Long): VideoPlayer = apply { controller.startPosition = position }

    class VideoPlaybackController(appContext: Context) : PlaybackController(appContext, TAG),
        IMediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

        @Volatile
        var sizeListener: VideoPlayer.VideoSizeListener? = null

        /** Where the next prepared file starts. */
        @Volatile
        var startPosition = 0L

        @Volatile
        private var surface: Surface? = null
        private var textureView: TextureView? = null

        /** Draws into [view] once its texture is there; null stops drawing. */
        fun setTextureView(view: TextureView?) {
            // The old view's listener is removed first, so its texture callbacks no longer change
            // this controller's surface.
            textureView?.surfaceTextureListener = null
            textureView = view
            view?.surfaceTextureListener = this
            // If the view's texture already exists, drawing starts now. Otherwise surfaceTexture
            // is null, no surface is set, and onSurfaceTextureAvailable supplies it later.
            updateSurface(view?.surfaceTexture)
        }

        private fun updateSurface(texture: SurfaceTexture?) {
            val previous = surface
            val next = texture?.let { Surface(it) }
            surface = next
            // The previous surface is released only after the player has been given the next one,
            // on the same handler, so the player is not left holding a released surface.
            playbackHandler.post {
                (getPlayer())?.setSurface(next)
                previous?.release()
            }
        }

        override fun attachPlayer(player: IMediaPlayer) {
            player.setOnVideoSizeChangedListener(this)
            player.setSurface(surface)
        }

        override fun onPlayerReady(player: IMediaPlayer) {
            // A start position of 0 or less plays from the beginning without a seek.
            if (startPosition > 0L) {
                player.seekTo(startPosition)
            }
            super.onPlayerReady(player)
        }

        override fun onVideoSizeChanged(player: IMediaPlayer?, width: Int, height: Int) {
            mainHandler.post { sizeListener?.onVideoSizeChanged(width, height) }
        }

        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) =
            updateSurface(texture)

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            updateSurface(null)
            // Returning true lets the TextureView release its SurfaceTexture; the player has
            // already been sent a null surface.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    private companion object {
        const val TAG = "VideoPlayerImpl"
    }
}
