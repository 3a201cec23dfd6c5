package com.oplus.filemanager.preview.video

import android.content.Context
import com.oplus.filemanager.preview.core.PreviewViewModel

/** The video preview page's model: the opened file and one shared video player. */
class PreviewModel : PreviewViewModel() {
    @Volatile
    private var player: VideoPlayer? = null

    @Synchronized
    fun getVideoPlayer(context: Context): VideoPlayer =
        player ?: VideoPlayer.create(context).also { player = it }

    /** Drops the player (after an error); the next getVideoPlayer makes a fresh one. */
    @Synchronized
    fun resetPlayback() {
        player?.apply {
            player = null
            release()
        }
    }

    override fun onCleared() {
        super.onCleared()
        resetPlayback()
    }
}
