/*
 * Loads the current audio file's name, artist and embedded cover off the main thread and publishes
 * them through LiveData on the main thread. It also holds at most one player, created on first
 * request and reused until releasePlayer drops it. onCleared releases the player and recycles the
 * cover bitmap.
 */
package com.oplus.filemanager.preview.audio

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.preview.core.PreviewViewModel
import app.filelist.FileItem2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import previewapi.AudioMetadata
import app.thumbnail2.fileCacheKey

class AudioPreviewViewModel : PreviewViewModel() {

    /**
     * Read and written only inside the synchronized getPlayer and releasePlayer; null means no
     * player exists yet or it was released.
     */
    @Volatile
    private var player: AudioPlayer? = null

    /**
     * Holds null before loading, when there is no file, when detection fails and after
     * clearMetadataBitmap.
     */
    private val metadataLiveData by lazy { MutableLiveData<AudioMetadata?>() }

    override fun onDelayedLoad() {
        val audioFile = getCurrentFile()
        // With no file, null is set synchronously so observers see empty metadata instead of
        // waiting.
        if (audioFile == null) {
            FileManagerLog.errorWithTag(TAG, "loadData: audioFile=null")
            metadataLiveData.value = null
            return
        }
        // Extraction and bitmap decoding are blocking, so they run on Default; the result is set
        // on Main because the LiveData value setter requires the main thread.
        viewModelScope.launch(Dispatchers.Default) {
            val metadata = detectAudioMetadata(audioFile)
            withContext(Dispatchers.Main) {
                metadataLiveData.value = metadata
            }
        }
    }

    /**
     * 检测音频文件的元数据。
     *
     * @param audioFile 音频文件
     * @return 音频元数据，解析失败时返回 null
     */
    @Suppress("TooGenericExceptionCaught")
    private fun detectAudioMetadata(audioFile: FileItem2): AudioMetadata? = kotlin.runCatching {
        // use closes the retriever after extraction, including when it throws.
        MediaMetadataRetriever().use { mediaMetadataRetriever ->
            mediaMetadataRetriever.setDataSource(audioFile.path)
            // A file with no embedded picture gives a null cover but still yields metadata with
            // name and artist.
            mediaMetadataRetriever.embeddedPicture?.run {
                BitmapFactory.decodeByteArray(this, 0, size)
            }.let {
                AudioMetadata(
                    audioFile.name,
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    it
                )
            }
        }
    }.onFailure {
        FileManagerLog.errorWithTag(TAG, "detectAudioMetadata: ERROR when load for ${audioFile.fileCacheKey()}, err=$it")
    }.getOrNull()

    /**
     * 清理播放器和占用的资源。
     */
    override fun onCleared() {
        super.onCleared()
        releasePlayer()
        clearMetadataBitmap()
    }

    /**
     * 订阅音频元数据变化。
     *
     * @param owner 生命周期持有者
     * @param onLoaded 元数据加载完成的回调
     */
    private fun observeMetadata(owner: LifecycleOwner, onLoaded: Observer<in AudioMetadata?>) {
        // The direct call gives the observer the current value, null included, before the owner is
        // active; observe alone would not deliver a value that was never set.
        onLoaded.onChanged(metadataLiveData.value)
        metadataLiveData.observe(owner, onLoaded)
    }

    /**
     * 异步订阅音频元数据变化。
     *
     * @param lifecycleOwner 生命周期持有者
     * @param onLoaded 元数据加载完成的回调
     */
    fun observeMetadataAsync(
        lifecycleOwner: LifecycleOwner,
        onLoaded: Observer<in AudioMetadata?>
    ) {
        // lifecycleScope runs on the main dispatcher, which observe requires, and the coroutine is
        // cancelled if the owner is destroyed before it starts.
        lifecycleOwner.lifecycleScope.launch {
            observeMetadata(lifecycleOwner, onLoaded)
        }
    }

    /**
     * 取消订阅音频元数据变化。
     *
     * @param onLoaded 元数据加载完成的回调
     */
    fun removeMetadataObserver(onLoaded: Observer<in AudioMetadata?>) {
        metadataLiveData.removeObserver(onLoaded)
    }

    /**
     * 回收元数据中的封面位图并清空元数据。
     */
    fun clearMetadataBitmap() {
        // Recycles only a cover not yet recycled, then sets null so observers no longer hold a
        // recycled bitmap; like any value set here, it needs the main thread.
        metadataLiveData.value?.cover?.takeIf { !it.isRecycled }?.recycle()
        metadataLiveData.value = null
    }

    /**
     * 获取音频播放器（线程安全）。
     *
     * @param context 上下文
     * @return 音频播放器实例
     */
    @Synchronized
    fun getPlayer(context: Context): AudioPlayer {
        // Synchronized so two threads asking at once cannot each create and cache a separate
        // player.
        player?.let { return it }
        return AudioPlayer.createPlayer(context).also {
            player = it
        }
    }

    /**
     * 释放播放器资源。
     */
    @Synchronized
    fun releasePlayer() {
        player?.apply {
            // The field is cleared before release, so a getPlayer after this creates a new player
            // rather than returning the released one.
            player = null
            release()
        }
    }

    companion object {
        private const val TAG = "AudioPreviewViewModel"
    }
}
