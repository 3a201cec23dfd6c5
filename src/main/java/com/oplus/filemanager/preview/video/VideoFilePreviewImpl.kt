/*
 * Connects the preview model's video player to a host's play bar, surface and loading views for
 * the selected file. attach registers this object as lifecycle observer, play-bar listener and
 * player listener, and shows loading. It then observes the model's file, so each new file is named
 * in the UI and handed to the player as a data source. Player callbacks update the play bar and,
 * through the inner loading scheduler, end the loading state; errors mark the preview failed and
 * reset playback. Lifecycle pause and resume keep the playing state across a pause, and release
 * undoes what attach set up.
 */
package com.oplus.filemanager.preview.video

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.audio.AudioFilePreviewImpl.PreparedResult
import com.oplus.filemanager.preview.audio.AudioPlayer.ErrorListener
import com.oplus.filemanager.preview.audio.AudioPlayer.PlayStateListener
import com.oplus.filemanager.preview.audio.AudioPlayer.PreparedListener
import com.oplus.filemanager.preview.audio.AudioPlayer.ProgressListener
import com.oplus.filemanager.preview.core.PreviewLoadingScheduler
import com.oplus.filemanager.preview.video.VideoPlayer.VideoSizeListener
import com.oplus.filemanager.preview.widget.PreviewVideoPlayBar.OnClickPlayButtonListener
import com.oplus.filemanager.preview.widget.PreviewVideoPlayBar.OnClickVolumeButtonListener
import com.oplus.filemanager.preview.widget.PreviewVideoPlayBar.OnSeekPlayProgressListener
import app.filelist.FileItem2
import previewhost.FilePreview
import filemanager.preview.VideoPreviewHost
import app.thumbnail2.PreviewDuration
import app.thumbnail2.getUri

class VideoFilePreviewImpl(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewModel: PreviewModel,
) : FilePreview,
    PreparedListener,
    ProgressListener,
    OnClickPlayButtonListener,
    OnClickVolumeButtonListener,
    OnSeekPlayProgressListener,
    VideoSizeListener,
    ErrorListener,
    PlayStateListener,
    DefaultLifecycleObserver {

    companion object {
        private const val TAG = "VideoFilePreviewImpl"
    }

    /**
     * Kept as one instance so release can remove the same observer that attach registered with the
     * model.
     */
    private val observer: Observer<FileItem2> = Observer { fileBean ->
        playFile(fileBean)
    }

    private val playerCallback = PlaybackCallback()

    /**
     * Whether playback was running at the last lifecycle pause or when preparation finished;
     * onResume resumes only when it is true.
     */
    private var playing = false
    /**
     * Set by onError and cleared in attach; while true, release leaves the player's surface as it
     * is.
     */
    private var hasError = false

    private var containerManager: VideoPreviewHost? = null

    override fun attach(containerManager: VideoPreviewHost) {
        lifecycleOwner.lifecycle.addObserver(this)

        this.hasError = false
        this.containerManager = containerManager

        containerManager.playSuite.getVideoPlayBar().apply {
            setOnClickPlayButtonListener(this@VideoFilePreviewImpl)
            setOnClickVolumeButtonListener(this@VideoFilePreviewImpl)
            setOnSeekPlayProgressListener(this@VideoFilePreviewImpl)
        }
        // Loading is shown before the player and file are wired up, so a later onPrepared or
        // onError can dismiss it.
        playerCallback.requireShowLoading()
        containerManager.loadingState.setFileIcon(FileIconUtils.getFileIcon(16))

        val player = previewModel.getVideoPlayer(context)
            .setPreparedListener(this)
            .setStateListener(this)
            .setProgressListener(this)
            .setOnSizeListener(this)
            .setErrorListener(this)
            .setSurface(containerManager.playSuite.getVideoSurface())

        previewModel.observeFile(lifecycleOwner, observer)
        // When the player is already playing at attach time, the play bar is synced right away
        // with that state and the current volume.
        if (player.isPlaying()) {
            preparePlayBar(player, isPlayStarted = true)
        }
    }

    override fun onClickPlayButton(pause: Boolean) {
        if (pause) {
            previewModel.getVideoPlayer(context).pause()
        } else {
            previewModel.getVideoPlayer(context).resume()
        }
    }

    override fun onClickVolumeButton(mute: Boolean) {
        if (mute) {
            previewModel.getVideoPlayer(context).setSpeed(0f)
        } else {
            previewModel.getVideoPlayer(context).setSpeed(1f)
        }
    }

    override fun seekTo(position: Long, fromUser: Boolean) {
        previewModel.getVideoPlayer(context).seekTo(position, fromUser)
    }

    override fun onProgress(position: Long, duration: Long) {
        // The null-safe chain makes progress ticks a no-op once release has cleared
        // containerManager.
        containerManager?.playSuite?.getVideoPlayBar()?.apply {
            setDuration(duration)
            setProgress(position)
        }
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        containerManager?.playSuite?.setVideoSize(width, height)
    }

    override fun onPlayStateChanged(playing: Boolean) {
        containerManager?.playSuite?.getVideoPlayBar()?.apply {
            FileManagerLog.debugWithTag(TAG, "onPlayStatChanged: isPlaying=$playing")
            setVideoPlayState(isPlaying = playing)
        }
    }

    private fun preparePlayBar(player: VideoPlayer, isPlayStarted: Boolean) {
        containerManager?.playSuite?.getVideoPlayBar()?.apply {
            setVideoPlayState(isPlaying = isPlayStarted)
            val volume = player.getSpeed()
            FileManagerLog.debugWithTag(TAG, "preparePlayBar: isPlayStarted=$isPlayStarted, volume=$volume")
            // A volume at or near zero counts as muted
            setVideoVolumeState(isMute = volume <= 1e-7f)
        }
    }

    /**
     * Runs for every file the model emits; a null file still sets a null name and is passed to
     * bindFile, but the player is left unchanged and an error is logged.
     */
    private fun playFile(fileBean: FileItem2?) {
        val fileName = fileBean?.fileName

        containerManager?.apply {
            nameView?.text = fileName
            loadingState.setFileName(fileName)
        }
        containerManager?.bindFile(fileBean)

        val videoFile = fileBean
        val dataSource = videoFile?.getUri()
        if (videoFile != null && dataSource != null) {
            previewModel.getVideoPlayer(context)
                .setStreamId(PreviewDuration.getDurationForFile(videoFile))
                .setPosition(PreviewDuration.getFallbackDuration(videoFile))
                .setDataSource(dataSource)
        } else {
            FileManagerLog.errorWithTag(TAG, "playVideoByPlayer: ERROR! No video file to play")
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        val player = previewModel.getVideoPlayer(context)
        // Recording the state here means onResume restarts only playback that this pause stopped,
        // not playback the user had already paused.
        playing = player.isPlaying()
        FileManagerLog.debugWithTag(TAG, "onPause: isPlaying=$playing")
        if (playing) {
            player.pause()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        val player = previewModel.getVideoPlayer(context)
        FileManagerLog.debugWithTag(TAG, "onResume: isPlaying=$playing")
        if (playing) {
            player.resume()
        }
    }

    override fun release() {
        // Only a preview that has not reported an error detaches its surface from the player.
        if (!hasError) {
            previewModel.getVideoPlayer(context).setSurface(null)
        }
        previewModel.removeObserver(observer)
        containerManager?.playSuite?.getVideoPlayBar()?.reset()
        // Cleared so later player callbacks, which all go through containerManager?., stop
        // touching the released host.
        containerManager = null
        lifecycleOwner.lifecycle.removeObserver(this)
    }

    override fun onError(type: Int, code: Int, extra: String?) {
        FileManagerLog.errorWithTag(TAG, "onError: ERROR! type=$type, code=$code, extra=$extra")
        hasError = true
        // isDefault = true makes hideLoading show the default state and skip resuming the player.
        playerCallback.dismissLoading(PreparedResult(isDefault = true))
        previewModel.resetPlayback()
    }

    override fun onPrepared(isPlayStarted: Boolean) {
        val player = previewModel.getVideoPlayer(context)
        // Passing isPlayStarted lets hideLoading resume the player after loading is dismissed, and
        // only when playback had started.
        playerCallback.dismissLoading(PreparedResult(isDefault = false, isPlayStarted = isPlayStarted))
        preparePlayBar(player, isPlayStarted)
        playing = isPlayStarted
    }

    /**
     * Loading scheduler tied to this preview: showLoading clears the host's info, the start time
     * comes from the host's timestamp, and hideLoading receives the PreparedResult given to
     * dismissLoading.
     */
    inner class PlaybackCallback : PreviewLoadingScheduler() {

        override val schedulerName: String = TAG

        override val loadingStartTime: Long?
            get() = containerManager?.timestamp

        override fun showLoading() {
            containerManager?.clearInfo()
        }

        override fun hideLoading(previously: Any?) {
            // Any value that is not a PreparedResult is ignored, so neither the loading state nor
            // playback changes.
            val preparedResult = previously as? PreparedResult ?: return
            containerManager?.setLoading(preparedResult.isDefault)
            // Resume playback only when preparation succeeded and playback had already started
            if (!preparedResult.isDefault && preparedResult.isPlayStarted) {
                previewModel.getVideoPlayer(context).resume()
            }
        }

    }

}
