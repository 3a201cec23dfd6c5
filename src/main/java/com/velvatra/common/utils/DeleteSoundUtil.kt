/*
 * Plays the global delete sound through SoundPoolHelper, gated by a secure setting and driven by a
 * small state machine in status. The first request moves IDLE to PREPARING and loads the sound off
 * the main thread. The load-complete callback sets DONE and plays it. Later requests play the
 * cached mDeleteSoundId at once. A failed or timed-out load resets to IDLE, so the next request
 * tries again.
 */
package com.velvatra.common.utils

import android.content.ContentUris
import android.content.Context
import android.media.SoundPool
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import com.velvatra.common.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.FileNotFoundException

object DeleteSoundUtil {

    /**
     * 定义删除操作音频加载状态
     */
    enum class DeleteSoundStatus {
        PREPARING,DONE,IDLE
    }

    /**
     * A value of 0 means no usable sound, and playDeleteSound refuses to play it. Both load paths
     * return 0 on failure.
     */
    var mDeleteSoundId: Int = 0

    /**
     * Shared between the caller's thread and the coroutine that loads the sound, and read by every
     * request.
     */
    var status: DeleteSoundStatus = DeleteSoundStatus.IDLE

    fun onSoundRequested() {

        // The setting is read on every request, so turning it off takes effect at once, even after
        // the sound is loaded.
        if (!isGlobalDeleteSoundSwitchOpen(MyApplication.appContext)) return
        when (status) {
            DeleteSoundStatus.IDLE -> {
                // The first request only starts loading. The sound for it is played from
                // onLoadComplete once SoundPool reports the sample ready.
                prepareSound()
            }
            DeleteSoundStatus.DONE -> {
                playSound()
            }
            DeleteSoundStatus.PREPARING -> {
                // Requests that arrive while the load is still running are logged and dropped, not
                // queued.
                FileManagerLog.debugWithTag("DeleteSoundUtils","DeleteSoundStatus is preparing")
            }
            else -> {
                FileManagerLog.warnWithTag("DeleteSoundUtils","mPrepared is error DeleteSoundStatus: $status")
            }
        }
    }

    private fun prepareSound() {
        if(status == DeleteSoundStatus.IDLE) {
            // Set before launching, so a request that arrives during the load sees PREPARING and
            // does not start a second load.
            status = DeleteSoundStatus.PREPARING
            GlobalScope.launch {
                try {
                    withContext(Dispatchers.IO){
                       // If this block takes longer than 1000 ms, withTimeout throws a
                       // cancellation exception. The catch below handles it like any other error.
                       withTimeout( 1000L ){
                            mDeleteSoundId = resolveSoundId(SoundPoolHelper.instance)
                            // Registers the callback that finishes the PREPARING to DONE
                            // transition and plays the first sound.
                            SoundPoolHelper.instance.setLoadCompleteListener { soundPool, sampleId, status ->
                                onLoadComplete(soundPool, sampleId, status)
                            }
                        }
                    }
                }catch (e:Exception){
                    // Going back to IDLE lets the next onSoundRequested call retry the load from
                    // scratch.
                    status = DeleteSoundStatus.IDLE
                    FileManagerLog.errorWithTag("DeleteSoundUtils","loadSound has error: ${e.message}")
                }

            }
        }
    }

    /**
     * 加载 sound
     */
    private fun resolveSoundId(soundLoadUtil: SoundPoolHelper): Int {
        // On API 30 and above the file is found through MediaStore. Older versions read it from a
        // fixed system path.
        return if (AndroidVersion.isSdkAtLeast30()) {
            loadSoundIdOnAndroidR(soundLoadUtil)
        } else {
            loadSystemSoundId(soundLoadUtil)
        }
    }

    @JvmStatic
    fun loadSoundIdOnAndroidR(soundLoadUtil: SoundPoolHelper): Int {

        return try {
            // use closes the descriptor after loading. Offset 0 with length statSize loads the
            // whole file. A null descriptor falls through to the run block and returns 0.
            openDeleteSoundFile()?.use { afd ->
                soundLoadUtil.loadFromDescriptor(
                    afd.fileDescriptor,
                    offset = 0,
                    length = afd.statSize,
                    priority = 1
                )
            } ?: run{
                FileManagerLog.warnWithTag("DeleteSoundUtils","getSoundIdOnAndroidR openFile failed")
                0
            }
        } catch (e: Exception) {
            FileManagerLog.warnWithTag("DeleteSoundUtils","getSoundIdOnAndroidR error: $e")
            // Any exception becomes id 0, which playDeleteSound treats as not loaded.
            0
        }
    }


     @Throws(FileNotFoundException::class)
    private fun openDeleteSoundFile():ParcelFileDescriptor?{
        // A URI that cannot be found yields null rather than an exception from this step.
        return getSoundUri(MyApplication.appContext,"global_delete.ogg")?.let { uri ->
            MyApplication.appContext.contentResolver.openFileDescriptor(uri, "r")
        }
    }

    @JvmStatic
    fun getSoundUri(context: Context, oggName: String): Uri? {
        // An empty name returns null without querying the content resolver.
        if (oggName.isEmpty()) {
            return null
        }
        return try {
            // Searches internal audio for a matching _display_name and takes the _id of the first
            // row. For example, _id 42 becomes the internal content URI with /42 appended.
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI.let { uri ->
                context.contentResolver.query(
                    uri, arrayOf("_id"),
                    "_display_name LIKE ?", arrayOf(oggName), null
                ).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentUris.withAppendedId(uri, cursor.getLong(0))
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            // Query failures are logged at debug level and reported as null, the same as no match.
            FileManagerLog.debugWithTag("DeleteSoundUtils","getSoundUri error: $e")
            null
        }
    }

    /**
     * 从系统音频文件路径获取音频 id
     */
    @JvmStatic
    fun loadSystemSoundId(soundLoadUtil: SoundPoolHelper) =
        soundLoadUtil.loadFromPath("/system/media/audio/ui/global_delete.ogg", 1)


    /**
     * 获取删除文件提示音设置结果
     *
     * @return 是否开启删除提示音，false 为关闭
     */
    @JvmStatic
    fun isGlobalDeleteSoundSwitchOpen(mContext: Context):Boolean{
        // A missing setting or a failed read both count as 1, which means on. Only the exact value
        // 1 enables the sound, so 0 or 2 disable it.
        val switchInt = try {
            Settings.Secure.getInt(
                mContext.contentResolver, "global_delete_sound",
                1
            )
        }catch (e:Exception){
            FileManagerLog.warnWithTag("DeleteSoundUtils","isGlobalDeleteSoundSwitchOpen error: $e")
            1
        }

        FileManagerLog.debugWithTag("DeleteSoundUtils","isGlobalDeleteSoundSwitchOpen switchInt: $switchInt")
        return (switchInt == 1)
    }

    /**
     * soundPool 装在完毕后回调
     */
    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {

        // this.status names the object's field, because the callback's status parameter shadows
        // it.
        this.status = DeleteSoundStatus.DONE

        playSound()
        FileManagerLog.debugWithTag("DeleteSoundUtils","loadComplete:mDeleteId =$mDeleteSoundId")
    }

    /**
     * 播放音频
     */
    private fun playSound(){
        try {
           // Playback errors are logged and swallowed, so a delete request never fails because of
           // the sound.
           playDeleteSound()
        }catch (e:Exception){
            FileManagerLog.errorWithTag("DeleteSoundUtils","playDeleteSound has error: ${e.message}")
        }
    }

    private fun playDeleteSound() {
        // Skips playback when the load produced id 0, for example when the MediaStore lookup found
        // nothing.
        if (mDeleteSoundId != 0) {
            SoundPoolHelper.instance.playSound(
                mDeleteSoundId,
                1.0f,
                1.0f,
                1,
                0,
                1.0f
            )
        } else {
            FileManagerLog.warnWithTag("DeleteSoundUtils","playDeleteSound can't play mDeleteSoundId: $mDeleteSoundId")
        }
    }


}
