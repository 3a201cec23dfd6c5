/*
 * Lays out play, a seek bar that takes the spare width, a played/total time label and mute in one
 * row, and turns taps and drags into calls on three optional listeners. Play state, duration and
 * position come in from outside, and the bar flips only the mute state itself before reporting it.
 * Positions are milliseconds, held in the seek bar as Int.
 */
package com.oplus.filemanager.preview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * The video preview's control bar: play/pause, mute and a seek bar with the played and total time.
 * VideoFilePreviewImpl feeds it and listens to it.
 */
class PreviewVideoPlayBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface OnClickPlayButtonListener {
        /** [pause]: the bar showed playing, so the tap asks to pause. */
        fun onClickPlayButton(pause: Boolean)
    }

    interface OnClickVolumeButtonListener {
        fun onClickVolumeButton(mute: Boolean)
    }

    /**
     * position is the seek bar's progress; fromUser is true for each step of a drag and false for
     * the one call when the finger lifts.
     */
    interface OnSeekPlayProgressListener {
        fun seekTo(position: Long, fromUser: Boolean)
    }

    private val playButton = ImageView(context)
    private val volumeButton = ImageView(context)
    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)

    /**
     * Only setVideoPlayState changes isPlaying, so a tap reports it unchanged and the listener
     * must call setVideoPlayState to flip the icon.
     */
    private var isPlaying = false
    private var isMute = false
    private var duration = 0L
    private var playListener: OnClickPlayButtonListener? = null
    private var volumeListener: OnClickVolumeButtonListener? = null
    private var seekListener: OnSeekPlayProgressListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(playButton)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timeView)
        addView(volumeButton)
        playButton.setOnClickListener { playListener?.onClickPlayButton(isPlaying) }
        volumeButton.setOnClickListener {
            // Mute flips before the listener hears it, so the listener gets the new state: a tap
            // while unmuted passes true.
            setVideoVolumeState(!isMute)
            volumeListener?.onClickVolumeButton(isMute)
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // setProgress also moves the bar but arrives with fromUser false, so playback
                // updates are not sent back as seeks.
                if (fromUser) seekListener?.seekTo(progress.toLong(), true)
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit

            override fun onStopTrackingTouch(bar: SeekBar) {
                seekListener?.seekTo(bar.progress.toLong(), false)
            }
        })
        // Sets the icons and shows 0:00 / 0:00 before any listener is bound.
        reset()
    }

    fun setOnClickPlayButtonListener(listener: OnClickPlayButtonListener?) {
        playListener = listener
    }

    fun setOnClickVolumeButtonListener(listener: OnClickVolumeButtonListener?) {
        volumeListener = listener
    }

    fun setOnSeekPlayProgressListener(listener: OnSeekPlayProgressListener?) {
        seekListener = listener
    }

    fun setVideoPlayState(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        playButton.setImageResource(
            if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    fun setVideoVolumeState(isMute: Boolean) {
        this.isMute = isMute
        volumeButton.setImageResource(
            if (isMute) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
        )
    }

    fun setDuration(duration: Long) {
        this.duration = duration
        // SeekBar takes an Int, so the value is clipped to 0..Int.MAX_VALUE; the field keeps the
        // unclipped duration for the label's total.
        seekBar.max = duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        updateTime()
    }

    fun setProgress(position: Long) {
        seekBar.progress = position.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        updateTime()
    }

    fun reset() {
        duration = 0L
        seekBar.max = 0
        seekBar.progress = 0
        setVideoPlayState(false)
        setVideoVolumeState(false)
        updateTime()
    }

    private fun updateTime() {
        // Whole seconds from milliseconds: progress 61500 and duration 125000 give 1:01 / 2:05.
        val played = seekBar.progress / 1000L
        val total = duration / 1000L
        timeView.text = String.format("%d:%02d / %d:%02d", played / 60, played % 60, total / 60, total % 60)
    }
}
