/*
 * Connects an audio preview card and its info container to a player that the view model keeps, and
 * drives playback and the loading state from the view model's data. attach registers this object
 * as lifecycle observer, card listener and player listener, then subscribes to metadata and to the
 * file to play; each file emission reaches playFile, which hands the item's URI to the player.
 * Player callbacks update the card, and onPrepared and onError end loading through
 * PlaybackCallback. playStarted is shared by onPrepared, onPause and onResume so that a lifecycle
 * pause and resume restore only playback that was running. release undoes attach and clears the
 * view references, so later callbacks that need the card return early.
 */
package com.oplus.filemanager.preview.audio

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.velvatra.common.utils.FileIconUtils
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.core.PreviewInfoView
import com.oplus.filemanager.preview.core.PreviewLoadingScheduler
import com.oplus.filemanager.preview.widget.PreviewAudioCard
import app.filelist.FileItem2
import previewapi.AudioMetadata
import previewapi.AudioPreview
import app.thumbnail2.PreviewDuration
import app.thumbnail2.getUri

class AudioFilePreviewImpl(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewModel: AudioPreviewViewModel
) : AudioPreview, AudioPlayer.PreparedListener, AudioPlayer.ProgressListener, AudioPlayer.ErrorListener,
    AudioPlayer.PlayStateListener, PreviewAudioCard.OnClickPlayButtonListener,
    PreviewAudioCard.OnSeekPlayProgressListener, DefaultLifecycleObserver {

    /**
     * Set by attach and cleared by release; callbacks that need the card return at once while it
     * is null, so events after release are dropped.
     */
    private var audioCard: PreviewAudioCard? = null
    private var containerManager: PreviewInfoView? = null
    /**
     * Written by onPrepared and onPause, read by onResume to decide whether to resume after a
     * lifecycle pause.
     */
    private var playStarted = false
    private val playbackCallback = PlaybackCallback()

    /**
     * Kept in a field so release can remove the same observer instance from the view model; the
     * same holds for metadataObserver.
     */
    private val fileInfoObserver = Observer<FileItem2> { fileItem ->
        playFile(fileItem)
    }

    private val metadataObserver = Observer { audioMetadata: AudioMetadata? ->
        updateMetadata(audioMetadata)
    }

    /**
     * 处理音频播放进度回调。
     *
     * @param position 当前播放位置
     * @param duration 音频总时长
     */
    override fun onProgress(position: Long, duration: Long) {
        val card = audioCard ?: return
        // Duration is pushed on every tick together with position, so the card follows a duration
        // that the player reports later or changes.
        card.setDuration(duration)
        card.setProgress(position)
    }

    /**
     * 播放指定的音频文件。
     *
     * @param fileItem 音频文件，为 null 时仅更新显示并记录错误
     */
    fun playFile(fileItem: FileItem2?) {
        // The name is shown, and the item bound, before the null check, so a null item clears the
        // displayed name.
        audioCard?.setAudioFileName(fileItem?.name)
        containerManager?.loadingState?.setFileName(fileItem?.name)
        containerManager?.bindFile(fileItem)

        // Listeners are set again on each call because onError releases the player, and getPlayer
        // then returns a new instance that has none.
        val audioPlayer = previewModel.getPlayer(context)
            .setPreparedListener(this)
            .setStateListener(this)
            .setProgressListener(this)
            .setErrorListener(this)

        val uri = fileItem?.getUri()

        // With no item or no URI, no data source is given to the player and the method only logs.
        if (fileItem == null || uri == null) {
            FileManagerLog.errorWithTag(TAG, "playAudioByPlayer: ERROR! No video file to play")
            return
        }

        // setStreamId returns the player, so setDataSource closes the chain; the stream id is the
        // value PreviewDuration returns for this item.
        audioPlayer
            .setStreamId(PreviewDuration.getDurationForFile(fileItem))
            .setDataSource(uri)
    }

    /**
     * 更新音频元数据显示（艺术家、封面）。
     *
     * @param metadata 音频元数据，为 null 时清空显示
     */
    fun updateMetadata(metadata: AudioMetadata?) {
        val card = audioCard ?: return

        card.setAudioArtist(metadata?.artist)
        card.setAudioCover(metadata?.cover)
    }

    /**
     * 设置配置项列表。
     *
     * @param configList 配置项集合
     */
    override fun setConfigs(configList: Collection<*>) {
        containerManager?.setItems(configList)
    }

    /**
     * 跳转到指定播放位置。
     *
     * @param position 跳转位置
     * @param fromUser 是否由用户触发
     */
    override fun seekTo(position: Long, fromUser: Boolean) {
        // Goes through getPlayer, so a seek after onError acts on a newly created player.
        previewModel.getPlayer(context).seekTo(position, fromUser)
    }

    /**
     * 切换播放/暂停状态。
     *
     * @param isPlaying 当前是否正在播放
     */
    override fun togglePlayPause(isPlaying: Boolean) {
        val player = previewModel.getPlayer(context)
        // isPlaying is the state the card reports: true pauses and false resumes.
        if (isPlaying) {
            player.pause()
        } else {
            player.resume()
        }
    }

    /**
     * 处理播放状态变化回调。
     *
     * @param isPlaying 是否正在播放
     */
    override fun onPlayStateChanged(isPlaying: Boolean) {
        val card = audioCard ?: return
        FileManagerLog.debugWithTag(TAG, "onPlayStatChanged: isPlaying=$isPlaying")
        card.setAudioPlayState(isPlaying)
    }

    /**
     * 处理生命周期暂停：记录播放状态并暂停播放器。
     *
     * @param owner 生命周期持有者
     */
    override fun onPause(owner: LifecycleOwner) {
        val player = previewModel.getPlayer(context)
        // Saves the state at pause time; if nothing was playing, playStarted becomes false and
        // onResume leaves the player paused.
        playStarted = player.isPlaying()
        FileManagerLog.debugWithTag(TAG, "onPause: isPlaying=${playStarted}")
        if (playStarted) {
            player.pause()
        }
    }

    /**
     * 处理生命周期恢复：根据之前保存的状态继续播放。
     *
     * @param owner 生命周期持有者
     */
    override fun onResume(owner: LifecycleOwner) {
        val player = previewModel.getPlayer(context)
        FileManagerLog.debugWithTag(TAG, "onResume: isPlaying=$playStarted")

        if (playStarted) {
            player.resume()
        }
    }

    /**
     * Observers are removed first so no playFile or updateMetadata call follows; the player itself
     * stays with the view model, which releases it in onError or onCleared.
     */
    override fun release() {
        previewModel.removeObserver(fileInfoObserver)
        previewModel.removeMetadataObserver(metadataObserver)
        playbackCallback.resetLoading()

        audioCard?.reset()

        audioCard = null
        containerManager = null
        lifecycleOwner.lifecycle.removeObserver(this)
    }

    /**
     * The card and container are stored before any observer or listener is registered, because
     * every callback reads them. If the shared player is already playing when attach runs,
     * onPrepared(true) is called directly to sync the card and end loading.
     */
    override fun attach(audioContainer: PreviewAudioCard, containerManager: PreviewInfoView) {
        this.lifecycleOwner.lifecycle.addObserver(this)
        this.audioCard = audioContainer
        this.containerManager = containerManager

        playbackCallback.requireShowLoading()
        containerManager.loadingState.setFileIcon(FileIconUtils.getFileIcon(8))

        audioContainer.apply {
            setOnClickPlayButtonListener(this@AudioFilePreviewImpl)
            setOnSeekPlayProgressListener(this@AudioFilePreviewImpl)
        }

        previewModel.observeMetadataAsync(lifecycleOwner, metadataObserver)

        val player = previewModel.getPlayer(context)
            .setPreparedListener(this)
            .setStateListener(this)
            .setProgressListener(this)
            .setErrorListener(this)

        previewModel.observeWhenReady(lifecycleOwner, fileInfoObserver)

        if (player.isPlaying()) {
            onPrepared(true)
        }
    }

    /**
     * Ends loading with the default result, so hideLoading skips resume, then releases the player
     * so the next getPlayer creates a fresh one.
     */
    override fun onError(type: Int, code: Int, extra: String?) {
        FileManagerLog.errorWithTag(TAG, "onError: type=$type, code=$code, extra=$extra")
        playbackCallback.dismissLoading(PreparedResult(isDefault = true))

        previewModel.releasePlayer()
        audioCard?.reset()
    }

    override fun onPrepared(isStarted: Boolean) {
        // Without a card this returns before ending loading or updating playStarted.
        val card = audioCard ?: return

        playbackCallback.dismissLoading(PreparedResult(isDefault = false, isPlayStarted = isStarted))
        card.setAudioPlayState(isStarted)
        FileManagerLog.debugWithTag(TAG, "onPrepared: isPlayStarted=$isStarted")
        playStarted = isStarted
    }

    /**
     * isDefault true marks the error path; false, with isPlayStarted, marks a successful prepare.
     */
    data class PreparedResult(val isDefault: Boolean, val isPlayStarted: Boolean = false)

    private inner class PlaybackCallback : PreviewLoadingScheduler() {

        override val schedulerName: String get() = TAG

        override fun hideLoading(value: Any?) {
            // Values other than a PreparedResult are ignored. On success resume is always called,
            // so onPrepared(false) gives PreparedResult(false, false), setLoading(false) and then
            // resume().
            val result = value as? PreparedResult ?: return
            containerManager?.setLoading(result.isDefault)

            if (!result.isDefault) {
                previewModel.getPlayer(context).resume()
            }
        }

        /**
         * Read from the container's timestamp; null once release has cleared the container.
         */
        override val loadingStartTime: Long? get() = containerManager?.timestamp

        override fun showLoading() {
            containerManager?.clearInfo()
        }
    }

    companion object {
        private const val TAG = "AudioFilePreviewImpl"
    }
}
