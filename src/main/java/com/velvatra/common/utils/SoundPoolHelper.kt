/*
 * Wraps one process-wide SoundPool, built when the lazily created singleton is first accessed,
 * with a single stream and system-stream audio attributes. Callers load sounds by descriptor or
 * path and keep the returned sound ids for playSound. Setting the load-complete listener before
 * loading lets it see those loads.
 */
package com.velvatra.common.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import java.io.FileDescriptor
import java.util.HashMap

class SoundPoolHelper private constructor() {
    companion object {
        val instance: SoundPoolHelper by lazy { SoundPoolHelper() }
    }

    private var soundPool : SoundPool? = null

    private val soundMap : HashMap<Any, Any> = hashMapOf()

    init {
        createSoundPool()
    }

    private fun createSoundPool() {
        val builder = SoundPool.Builder()
        val attr = AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_SYSTEM).build()
        // With one stream, this pool plays at most one sound at a time.
        builder.setMaxStreams(1)
        builder.setAudioAttributes(attr)
        soundPool = builder.build()
    }

    fun setLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener) {
        soundPool!!.setOnLoadCompleteListener(listener)
    }

    fun loadFromDescriptor(fd : FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        return soundPool!!.load(fd, offset, length, priority)
    }

    fun loadFromPath(path: String, priority : Int) : Int {
        return soundPool!!.load(path, priority)
    }

    fun playSound(soundId: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float) {
      soundPool!!.play(soundId, leftVolume, rightVolume, priority, loop, rate)
    }

}
