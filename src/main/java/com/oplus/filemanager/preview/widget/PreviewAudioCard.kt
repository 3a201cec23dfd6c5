/*
 * Builds the audio player card in code as a vertical column and keeps it passive. It reports
 * button taps and seeks to its listeners, and it changes what it shows only when the caller sets
 * play state, duration and progress. Times are in milliseconds, and the seek bar uses the same
 * unit, clamped to Int. reset, which the constructor also runs, returns the card to stopped, with
 * the placeholder icon and 0:00 / 0:00.
 */
package com.oplus.filemanager.preview.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.utils.FileIconUtils

/**
 * The audio preview's player card: cover, name, artist, a play/pause button and a seek bar with
 * the played and total time. AudioFilePreviewImpl feeds it and listens to its button and bar.
 */
class PreviewAudioCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface OnClickPlayButtonListener {
        /** The button was tapped while the card showed [isPlaying]. */
        fun togglePlayPause(isPlaying: Boolean)
    }

    interface OnSeekPlayProgressListener {
        fun seekTo(position: Long, fromUser: Boolean)
    }

    private val coverView = ImageView(context)
    private val nameView = TextView(context)
    private val artistView = TextView(context)
    private val playButton = ImageView(context)
    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)

    private var isPlaying = false
    private var duration = 0L
    private var playButtonListener: OnClickPlayButtonListener? = null
    private var seekListener: OnSeekPlayProgressListener? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(coverView)
        addView(nameView)
        addView(artistView)
        addView(playButton)
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(timeView)
        // The tap reports the state the card shows; the icon changes only when setAudioPlayState
        // is called back.
        playButton.setOnClickListener { playButtonListener?.togglePlayPause(isPlaying) }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are forwarded while the thumb moves, so setProgress from
                // playback does not echo back as a seek.
                if (fromUser) seekListener?.seekTo(progress.toLong(), true)
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit

            override fun onStopTrackingTouch(bar: SeekBar) {
                // When the finger lifts, the final position is sent again with fromUser false.
                seekListener?.seekTo(bar.progress.toLong(), false)
            }
        })
        reset()
    }

    fun setOnClickPlayButtonListener(listener: OnClickPlayButtonListener?) {
        playButtonListener = listener
    }

    fun setOnSeekPlayProgressListener(listener: OnSeekPlayProgressListener?) {
        seekListener = listener
    }

    fun setAudioFileName(name: String?) {
        nameView.text = name
    }

    fun setAudioArtist(artist: String?) {
        artistView.text = artist
        // A null or empty artist hides the view so it takes no space.
        artistView.visibility = if (artist.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** A null cover shows the audio file icon. */
    fun setAudioCover(cover: Bitmap?) {
        if (cover == null) {
            coverView.setImageResource(FileIconUtils.getFileIcon(FileTypeHelper.AUDIO))
        } else {
            coverView.setImageBitmap(cover)
        }
    }

    fun setAudioPlayState(playing: Boolean) {
        isPlaying = playing
        playButton.setImageResource(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        playButton.contentDescription = if (playing) "pause" else "play"
    }

    fun setDuration(duration: Long) {
        this.duration = duration
        // Negative durations become 0, and anything above Int.MAX_VALUE ms, about 24.8 days, is
        // capped there.
        seekBar.max = duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        updateTime()
    }

    fun setProgress(position: Long) {
        seekBar.progress = position.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        updateTime()
    }

    /** Back to a stopped card with no time played. */
    fun reset() {
        duration = 0L
        seekBar.max = 0
        seekBar.progress = 0
        setAudioPlayState(false)
        setAudioCover(null)
        updateTime()
    }

    private fun updateTime() {
        // The played part is read back from the seek bar, so it shows the clamped value.
        timeView.text = "${formatTime(seekBar.progress.toLong())} / ${formatTime(duration)}"
    }

    private fun formatTime(ms: Long): String {
        // Minutes are not split into hours: 125000 ms gives 2:05 and 3720000 ms gives 62:00.
        val seconds = ms / 1000
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}
