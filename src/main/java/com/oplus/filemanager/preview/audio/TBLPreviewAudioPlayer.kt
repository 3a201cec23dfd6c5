/*
 * Plays one audio URI for preview on a dedicated background HandlerThread. The public AudioPlayer
 * methods only queue messages on controller.playbackHandler, first dropping any queued message of
 * the same kind. PlaybackController.handleMessage then runs the matching operation on that thread,
 * and listener callbacks are handed to the main looper through mainHandler. Preparation is
 * asynchronous: prepareAndPlay parks the player in pendingPlayer and arms a timeout, then
 * onPrepared promotes it to player. Start comes from resume or a focus gain, progress is reported
 * by a self-rescheduling message while playing, and release tears down the player, both queues and
 * the listeners before the thread quits.
 */
package com.oplus.filemanager.preview.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import app.thumbnail2.PreviewDuration
import com.velvatra.common.utils.FileManagerLog
import com.oplus.tblplayer.IMediaPlayer
import com.oplus.tblplayer.TBLPlayerManager
import kotlin.math.max
import kotlin.math.min

/**
 * Every public operation returns before its work runs on the playback thread, so a getter such as
 * isPlaying may not yet reflect a call just made.
 */
open class TBLPreviewAudioPlayer(context: Context) : AudioPlayer {

    companion object {
        /**
         * Message codes read by PlaybackController.handleMessage; each what value selects one
         * operation that runs on the playback thread.
         */
        const val MESSAGE_SET_DATASOURCE = 101

        const val MESSAGE_RESUME = 102
        const val MESSAGE_PAUSE = 103
        const val MESSAGE_STOP = 104

        const val MESSAGE_SEEK = 105

        const val MESSAGE_RELEASE = 106

        const val MESSAGE_UPDATE_PROGRESS = 107
        const val MESSAGE_SET_SPEED = 108
        const val MESSAGE_PREPARE_TIME_OUT = 109
        private const val TAG = "TBLPreviewAudioPlayer"
    }

    /**
     * Holds the last URI passed to setDataSource; a URI equal to it returns early without queuing
     * anything.
     */
    @JvmField
    var uri: Uri? = null

    /**
     * Owns the player, the playback thread and both handlers, and keeps the application context
     * rather than the caller's Context.
     */
    open val controller: PlaybackController = PlaybackController(context.applicationContext, TAG)

    override fun pause() {
        with(controller.playbackHandler) {
            // Removing a queued pause first means a burst of calls results in a single pause on
            // the playback thread.
            removeMessages(MESSAGE_PAUSE)
            sendEmptyMessage(MESSAGE_PAUSE)
        }
    }

    override fun setSpeed(speed: Float) {
        // Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0; handleMessage applies the value
        // as the player's volume through setVolumeInternal.
        val newSpeed = max(0.0f, min(speed, 1.0f))
        controller.playbackHandler.removeMessages(MESSAGE_SET_SPEED)
        Message
            .obtain(controller.playbackHandler, MESSAGE_SET_SPEED, newSpeed)
            .sendToTarget()
    }

    override fun setStreamId(timeOut: Long): AudioPlayer {
        // Stores the prepare timeout in milliseconds used by the next prepareAndPlay; a value of 0
        // or less arms no timeout message.
        controller.setPrepareTimeoutInternal(timeOut)
        return this
    }

    override fun setStateListener(listener: AudioPlayer.PlayStateListener?): AudioPlayer {
        controller.setStateListenerInternal(listener)
        return this
    }

    override fun setErrorListener(listener: AudioPlayer.ErrorListener?): AudioPlayer {
        controller.setErrorListenerInternal(listener)
        return this
    }

    override fun setPreparedListener(listener: AudioPlayer.PreparedListener?): AudioPlayer {
        controller.setPrepareListenerInternal(listener)
        return this
    }

    override fun setProgressListener(listener: AudioPlayer.ProgressListener?): AudioPlayer {
        controller.setProgressListenerInternal(listener)
        return this
    }

    override fun getSpeed(): Float {
        // Reads the player's volume, the same value setSpeed writes; gives 0 while no prepared
        // player exists.
        return controller.getPlayer()?.getVolume() ?: 0.0f
    }

    override fun isPlaying(): Boolean {
        // Asks the player directly rather than the controller's own flag, and is false while no
        // prepared player exists.
        return controller.getPlayer()?.isPlaying() ?: false
    }

    override fun resume() {
        with(controller.playbackHandler) {
            // Resume goes through requestFocusAndPlay, so whether playback starts depends on the
            // focus result.
            removeMessages(MESSAGE_RESUME)
            sendEmptyMessage(MESSAGE_RESUME)
        }
    }

    override fun setDataSource(uri: Uri) {
        if(uri == this.uri) {
            return
        }
        this.uri = uri
        with(controller.playbackHandler) {
            // Only the newest queued data source survives, so rapid changes prepare just the last
            // URI.
            removeMessages(MESSAGE_SET_DATASOURCE)
            Message.obtain(controller.playbackHandler, MESSAGE_SET_DATASOURCE, uri).sendToTarget()
        }
    }

    /**
     * Packs position and preview flag into the single obj slot of one Message.
     */
    data class SeekParams(
        val position: Long,
        val previewMode: Boolean
    )

    override fun seekTo(position: Long, isPreviewMode: Boolean) {
        with(controller.playbackHandler) {
            // Dropping a queued seek keeps only the latest target: seeks to 1000, 2000 and 3000
            // queued before the thread runs result in one seek to 3000.
            removeMessages(MESSAGE_SEEK)
            val seekParams = SeekParams(position, isPreviewMode)
            Message.obtain(controller.playbackHandler, MESSAGE_SEEK, seekParams).sendToTarget()
        }
    }

    override fun release() {
        with(controller.playbackHandler) {
            removeMessages(MESSAGE_RELEASE)
            sendEmptyMessage(MESSAGE_RELEASE)
        }
        // The playback thread ends once the release above has run.
        controller.getHandlerThread().quitSafely()
    }

    /**
     * Acts as Handler.Callback for the playback thread and also receives player and audio-focus
     * callbacks; with requestAudioFocus false, every focus request and abandon is skipped, so play
     * and pause act on the player directly.
     */
    open class PlaybackController(
        private val appContext: Context,
        private val logTag: String = TAG,
        private val requestAudioFocus: Boolean = true,
    ): IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, Handler.Callback {
        /**
         * Besides releasing the player, this clears every queued message and posted Runnable on
         * both handlers, so no late progress, state or prepared callback reaches the main thread;
         * it also drops all listeners, which must be set again before reuse.
         */
        open fun disposePlayer(player: IMediaPlayer) {
            player.release()
            with(playbackHandler) {
                removeCallbacksAndMessages(null)
            }
            with(mainHandler) {
                removeCallbacksAndMessages(null)
            }
            preparedListener = null
            errorListener = null
            stateListener = null
            progressListener = null
            pendingPosition = null
        }

        fun pauseAndAbandonFocus(player: IMediaPlayer) {
            pausePlayback(player)
            if (!requestAudioFocus) {
                return
            }
            // The abandon result is only logged; the pause has already happened whatever it
            // returns.
            audioManager
                .abandonAudioFocusRequest(audioFocusRequest)
                .also {
                    FileManagerLog.debugWithTag(logTag, "onReleaseFocusAndPause: $it")
                }
        }

        fun stopAndAbandonFocus(player: IMediaPlayer) {
            stopPlayback(player)
            if (!requestAudioFocus) {
                return
            }
            audioManager
                .abandonAudioFocusRequest(audioFocusRequest)
                .also {
                    FileManagerLog.debugWithTag(logTag, "onReleaseFocusAndStop: $it")
                }
        }

        /**
         * Runs for MESSAGE_PAUSE; it only logs while player is null, which includes the time a
         * player is still preparing.
         */
        fun pauseCurrent() {
            val player = getPlayer() ?: run {
                FileManagerLog.errorWithTag(logTag, "onPausePlay: ERROR!! player is not prepared.")
                return
            }
            pauseAndAbandonFocus(player)
        }

        fun resumeCurrent() {
            val player = getPlayer() ?: run {
                FileManagerLog.errorWithTag(logTag, "onResumePlay: ERROR!! player is not prepared.")
                return
            }
            requestFocusAndPlay(player)
        }

        fun stopCurrent() {
            val player = getPlayer() ?: run {
                FileManagerLog.errorWithTag(logTag, "onStopPlay: ERROR!! player is not prepared.")
                return
            }
            stopAndAbandonFocus(player)
        }

        fun requestFocusAndPlay(player: IMediaPlayer) {
            if (!requestAudioFocus) {
                startPlayback(player)
                return
            }
            // Requests transient gain, and playback starts only when focus is granted at once; any
            // other result leaves the player as it was.
            audioManager
                .requestAudioFocus(audioFocusRequest)
                .also {
                    FileManagerLog.debugWithTag(logTag, "onRequireFocusToPlay: $it")
                    if (it == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        startPlayback(player)
                    }
                }
        }

        fun seekInternal(seekParams: SeekParams) {
            val position = seekParams.position
            val isPreviewMode = seekParams.previewMode
            // Returns silently before onPrepared, since player is only set there.
            val player = getPlayer() ?: return
            with(playbackHandler) {
                // Cancels the pending tick so the rescheduling below does not leave two progress
                // loops running.
                removeMessages(MESSAGE_UPDATE_PROGRESS)
            }
            player.seekTo(
                max(0, min(position, getDuration(player))),
                isPreviewMode
            )
            if (isPlaying()) {
                with(playbackHandler) {
                    sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, progressIntervalMs)
                }
            }
        }

        fun setVolumeInternal(volume: Float) {
            val player = getPlayer() ?: run {
                FileManagerLog.errorWithTag(logTag, "onSetVolume: ERROR!! player is not prepared.")
                return
            }
            FileManagerLog.debugWithTag(logTag, "onSetVolume: volume=$volume")
            player.setVolume(volume)
        }

        fun startPlayback(player: IMediaPlayer) {
            // The early return keeps repeated starts from scheduling a second progress loop or
            // notifying again.
            if (player.isPlaying()) {
                return
            }
            FileManagerLog.debugWithTag(logTag, "onStartPlay")
            player.start()
            // After onCompletion sets restartOnStart, the next start rewinds to 0 so a finished
            // clip plays from the beginning; the flag is cleared after one use.
            if(restartOnStart) {
                player.seekTo(0)
            }
            restartOnStart = false
            isPlaying = true
            // Starts the progress loop; updateProgress reschedules itself while isPlaying stays
            // true.
            with(playbackHandler) {
                sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, progressIntervalMs)
            }
            // Calls the listener directly when already on the main thread and posts it otherwise,
            // so it runs on the main looper either way.
            if(mainHandler.looper.isCurrentThread) {
                getStateListener()?.onPlayStateChanged(true)
            } else {
                mainHandler.post(object : Runnable {
                    override fun run() {
                        getStateListener()?.onPlayStateChanged(true)
                    }
                })
            }
        }

        fun stopPlayback(player: IMediaPlayer) {
            // Skips when already stopped, so neither the log nor the state listener fires twice.
            if (player.isStopped()) {
                return
            }
            FileManagerLog.debugWithTag(logTag, "onStopPlay")
            isPlaying = false
            with(playbackHandler) {
                removeMessages(MESSAGE_UPDATE_PROGRESS)
            }
            player.stop()
            if(mainHandler.looper.isCurrentThread) {
                getStateListener()?.onPlayStateChanged(false)
            } else {
                mainHandler.post(object : Runnable {
                    override fun run() {
                        getStateListener()?.onPlayStateChanged(false)
                    }
                })
            }
        }

        /**
         * Reads position and duration on the calling thread, then hands those fixed values to the
         * main looper; nothing is sent while no progress listener is set.
         */
        fun dispatchProgress(player: IMediaPlayer) {
            val listener = progressListener ?: return
            val position = player.getCurrentPosition()
            val duration = getDuration(player)
            if (mainHandler.looper.isCurrentThread) {
                listener.onProgress(position, duration)
            } else {
                mainHandler.post {
                    listener.onProgress(position, duration)
                }
            }
        }

        fun setErrorListenerInternal(errorListener: AudioPlayer.ErrorListener?) {
            this.errorListener = errorListener
        }

        fun setStateListenerInternal(stateListener: AudioPlayer.PlayStateListener?) {
            this.stateListener = stateListener
        }

        fun setPrepareTimeoutInternal(timeOut: Long) {
            prepareTimeoutMs = timeOut
        }

        fun setPrepareListenerInternal(preparedListener: AudioPlayer.PreparedListener?) {
            this.preparedListener = preparedListener
        }

        fun setProgressListenerInternal(progressListener: AudioPlayer.ProgressListener?) {
            this.progressListener = progressListener
        }

        /**
         * Set only in onPrepared and cleared in releasePlayer; it is read from the caller's thread
         * through getPlayer as well as from the playback thread.
         */
        @Volatile
        private var player: IMediaPlayer? = null
        private var preparedListener: AudioPlayer.PreparedListener? = null
        private var errorListener: AudioPlayer.ErrorListener? = null
        private var stateListener: AudioPlayer.PlayStateListener? = null
        private var progressListener: AudioPlayer.ProgressListener? = null
        /**
         * The controller's own play flag that keeps updateProgress rescheduling; start and
         * onPrepared set it, while pause, stop and prepareAndPlay clear it.
         */
        private var isPlaying: Boolean = false
        /**
         * Non-null only from prepareAndPlay until onPrepared or releasePlayer.
         */
        private var pendingPlayer: IMediaPlayer? = null
        // Duration captured when the player was prepared
        private var pendingPosition: Long? = null
        private var restartOnStart: Boolean = false
        /**
         * Created on first use; creating it also starts the playback thread through
         * getHandlerThread.
         */
        val playbackHandler: Handler by lazy {
            Handler(getHandlerThread().looper, this)
        }
        /**
         * Used only to post Runnables, which run directly and never reach handleMessage even
         * though this is passed as the callback.
         */
        val mainHandler: Handler by lazy {
            Handler(Looper.getMainLooper(), this)
        }
        private val volume: Float = 1.0f
        open val audioAttributes: AudioAttributes by lazy {
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        }
        /**
         * Named after the log tag and started on first access; release later quits it with
         * quitSafely.
         */
        private val playbackThread: HandlerThread by lazy {
            HandlerThread(getLogTag()).apply { start() }
        }
        val audioManager: AudioManager by lazy {
            getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        /**
         * Focus changes are delivered on playbackHandler, so onAudioFocusChange runs on the
         * playback thread; with setWillPauseWhenDucked the system reports ducking to the listener
         * rather than lowering the volume itself.
         */
        val audioFocusRequest: AudioFocusRequest by lazy {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(this, playbackHandler)
                .setAudioAttributes(audioAttributes)
                .setWillPauseWhenDucked(true)
                .build()
        }

        /**
         * Progress tick period: at 100 ms a listener receives about ten updates per second.
         */
        private var progressIntervalMs = 100L
        /**
         * The default timeout comes from PreviewDuration for a null extension; setStreamId
         * replaces it.
         */
        private var prepareTimeoutMs = PreviewDuration.getDurationForExtension(null)

        fun getContext(): Context {
            return appContext
        }

        fun getLogTag(): String {
            return logTag
        }

        open fun getVolume(): Float {
            return volume
        }

        fun getHandlerThread(): HandlerThread {
            return playbackThread
        }

        fun getStateListener(): AudioPlayer.PlayStateListener? {
            return stateListener
        }

        fun isPlaying(): Boolean {
            return isPlaying
        }

        fun getPlayer(): IMediaPlayer? {
            return player
        }

        /**
         * Uses the duration captured in onPrepared() when present, so it stays fixed after prepare.
         * Otherwise it asks the player.
         */
        fun getDuration(player: IMediaPlayer) : Long {
            return pendingPosition ?: player.getDuration()
        }

        /**
         * Always posts, even from the main thread, so onPrepared is delivered after the current
         * main-thread work.
         */
        fun notifyPrepared(isPlaying: Boolean) {
            FileManagerLog.debugWithTag(logTag, "callbackPrepared: $isPlaying")
            mainHandler.post {
                preparedListener?.onPrepared(isPlaying)
            }
        }

        /**
         * Cancels the timeout, promotes pendingPlayer to player and freezes the duration; it then
         * marks playing and reports prepared without calling start itself.
         */
        override fun onPrepared(player: IMediaPlayer) {
            FileManagerLog.debugWithTag(logTag, "onPrepared: $player")
            playbackHandler.removeMessages(MESSAGE_PREPARE_TIME_OUT)
            pendingPlayer = null
            this.player = player
            pendingPosition = player.getDuration()
            isPlaying = true
            onPlayerReady(player)
            dispatchProgress(player)
        }

        override fun onCompletion(player: IMediaPlayer?) {
            // Ignores completions from a player that has since been replaced or released.
            if (this.player != player || player == null) {
                return
            }
            FileManagerLog.debugWithTag(logTag, "onCompletion")
            restartOnStart = true
            pauseAndAbandonFocus(player)
        }

        override fun onError(errorPlayer: IMediaPlayer?, errorType: Int, errorCode: Int, extra: String?): Boolean {
            // Ignore errors that don't belong to the current player
            if (player != null && (errorPlayer == null || player != errorPlayer)) {
                return false
            }
            // While player is null, any errorPlayer passes the check above, so errors during
            // preparation also cancel the timeout and reach the listener.
            playbackHandler.removeMessages(MESSAGE_PREPARE_TIME_OUT)
            FileManagerLog.errorWithTag(logTag, "onError: errorType=$errorType, errorCode=$errorCode, extra=$extra")
            val listener = errorListener ?: return false
            mainHandler.post { listener.onError(errorType, errorCode, extra) }
            return false
        }

        /**
         * Runs on the playback thread for each Message sent to playbackHandler; unknown codes
         * return false so Handler falls back to its own handleMessage.
         */
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                MESSAGE_SET_DATASOURCE -> prepareAndPlay(msg.obj as Uri)
                MESSAGE_RESUME -> resumeCurrent()
                MESSAGE_PAUSE -> pauseCurrent()
                MESSAGE_STOP -> stopCurrent()
                MESSAGE_SEEK -> seekInternal(msg.obj as SeekParams)
                MESSAGE_RELEASE -> releasePlayer()
                MESSAGE_UPDATE_PROGRESS -> updateProgress()
                MESSAGE_SET_SPEED -> setVolumeInternal(msg.obj as Float)
                MESSAGE_PREPARE_TIME_OUT -> handlePrepareTimeout()
                else -> return false
            }
            return true
        }

        /**
         * Permanent and transient loss both pause without abandoning focus, either gain type
         * starts playback, and other codes are ignored.
         */
        override fun onAudioFocusChange(focusChange: Int) {
            val player = getPlayer() ?: return
            FileManagerLog.debugWithTag(logTag, "onAudioFocusChange: $focusChange")
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> startPlayback(player)
                AudioManager.AUDIOFOCUS_LOSS -> pausePlayback(player)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> pausePlayback(player)
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> startPlayback(player)
            }
        }

        // Hook for subclasses, called before the player starts preparing
        @Synchronized
        open fun attachPlayer(player: IMediaPlayer) {

        }

        /**
         * Subclasses may override this to add work at prepare time; the default only reports
         * prepared with the current flag.
         */
        open fun onPlayerReady(player: IMediaPlayer) {
            notifyPrepared(isPlaying())
        }

        fun prepareAndPlay(uriToPlay: Uri) {
            // Reuses a prepared player by stopping and resetting it; only when player is null is a
            // new one created and given the controller's volume.
            val newPlayer = player?.apply {
                if (this.isPlaying()) {
                    stop()
                }
                reset()
                FileManagerLog.debugWithTag(logTag, "onPrepareAndPlay: reset, prepare for ${uriToPlay.hashCode()}")
            } ?: TBLPlayerManager.createPlayer(getContext()).also {
                FileManagerLog.debugWithTag(logTag, "onPrepareAndPlay: create, prepare for ${uriToPlay.hashCode()}")
                it.setVolume(getVolume())
            }
            // Clearing the frozen duration makes getDuration ask the new player until onPrepared
            // stores it again.
            isPlaying = false
            pendingPosition = null
            newPlayer.setDataSource(uriToPlay)
            newPlayer.setLooping(false)
            newPlayer.setOnPreparedListener(this)
            newPlayer.setOnCompletionListener(this)
            newPlayer.setOnErrorListener(this)
            // The hook runs after the listeners are registered and before prepareAsync() is called.
            attachPlayer(newPlayer)
            // pendingPlayer is set before prepareAsync() so that a timeout or release arriving before onPrepared()
            // still reaches this player.
            pendingPlayer = newPlayer
            newPlayer.prepareAsync()
            // The timeout is cancelled in onPrepared and onError; if it fires first,
            // handlePrepareTimeout reports an error and releases.
            if (prepareTimeoutMs > 0L) {
                playbackHandler.sendEmptyMessageDelayed(MESSAGE_PREPARE_TIME_OUT, prepareTimeoutMs)
            }
        }

        fun pausePlayback(player: IMediaPlayer) {
            // Skips when already paused, so repeated pauses do not notify the listener again.
            if (player.isPaused()) {
                return
            }
            FileManagerLog.debugWithTag(logTag, "onPausePlay")
            isPlaying = false
            with(playbackHandler) {
                removeMessages(MESSAGE_UPDATE_PROGRESS)
            }
            player.pause()
            if (mainHandler.looper.isCurrentThread) {
                getStateListener()?.onPlayStateChanged(false)
            } else {
                mainHandler.post(object : Runnable {
                    override fun run() {
                        getStateListener()?.onPlayStateChanged(false)
                    }
                })
            }
        }

        /**
         * Clearing player before stopping makes a late onCompletion from this player be ignored,
         * and disposePlayer then empties both queues and drops the listeners.
         */
        @Synchronized
        fun releasePlayer() {
            // A player still preparing is released through pendingPlayer, because player is only
            // set in onPrepared().
            val player = player ?: pendingPlayer ?: return
            FileManagerLog.debugWithTag(logTag, "onRelease")
            this.player = null
            pendingPlayer = null
            stopAndAbandonFocus(player)
            disposePlayer(player)
        }

        fun updateProgress() {
            // The loop ends by not rescheduling once the player is gone or isPlaying is false.
            val player = player ?: return
            if (!isPlaying) return
            dispatchProgress(player)
            playbackHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, progressIntervalMs)
        }

        fun handlePrepareTimeout() {
            FileManagerLog.debugWithTag(logTag, "onPrepareTimeout")
            // Reports through onError with the preparing player, so the error listener learns of
            // the timeout before releasePlayer disposes of that player.
            onError(pendingPlayer, 1, -1000, null)
            releasePlayer()
        }
    }
}
