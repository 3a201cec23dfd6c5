/*
 * Receives images loaded through Glide, bounded by the preview's maximum width and height, and
 * publishes each stage as ThumbnailData on a LiveData that views observe. The LiveData starts
 * holding a placeholder entry. onResourceReady converts the resource through the subclass's
 * toDrawable and toImageSize and posts it via showDrawable, while failed or cleared loads post a
 * placeholder. Every update goes through postData, so the value is always set on the main thread.
 * release is one-way: it drops recorded observers, resets the data to the placeholder and clears
 * the Glide request, and afterwards results and observe calls are ignored.
 */
package com.oplus.filemanager.preview.selection.loader

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velvatra.common.utils.FileManagerLog
import app.filelist.FileItem2
import previewdata.ThumbnailData
import previewres.R
import androidx.core.content.ContextCompat
import app.thumbnail2.SafeGlideProvider
import app.thumbnail2.fileCacheKey

abstract class BaseThumbnailTarget<T : Any>(
    val context: Context,
    val fileBean: FileItem2,
    @DrawableRes private val placeholderResId: Int,
    private val allowCrossfade: Boolean = false,
    private val allowPlaceholder: Boolean = false
) : CustomTarget<T>(
    context.resources.getDimensionPixelOffset(R.dimen.preview_image_max_width),
    context.resources.getDimensionPixelOffset(R.dimen.preview_image_max_height)
) {

    abstract val logTag: String

    private val liveData = MutableLiveData<ThumbnailData>()

    /**
     * Volatile so that a release made on one thread is seen by Glide callbacks running on another.
     */
    @Volatile
    private var released = false

    /**
     * Owners passed to observe, kept so clearObservers can detach every observer registered
     * through this target; as a set, a repeated owner is stored once.
     */
    private val observers = mutableSetOf<LifecycleOwner>()

    /**
     * Built once, on first use; unlike the data from loadPlaceholder it is flagged isPlaceHolder =
     * true and always allows crossfade.
     */
    val defaultData by lazy {
        ThumbnailData(
            fileBean,
            ContextCompat.getDrawable(context, placeholderResId),
            allowCrossfade = true,
            allowPlaceholder = allowPlaceholder,
            isPlaceHolder = true
        )
    }

    val thumbnailLiveData: LiveData<ThumbnailData>
        get() = liveData

    init {
        liveData.value = defaultData
    }

    fun release() {
        if (released) {
            return
        }
        FileManagerLog.debugWithTag(logTag, "release: ${fileBean.fileCacheKey()}")
        // Set before the Glide clear below, so any onLoadCleared that clear triggers finds
        // released true and posts nothing after defaultData.
        released = true
        clearObservers()
        postData(defaultData)
        SafeGlideProvider.get(context)?.clear(this)
    }

    fun clearObservers() {
        observers.forEach { owner ->
            thumbnailLiveData.removeObservers(owner)
        }
        observers.clear()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        FileManagerLog.debugWithTag(logTag, "onLoadCleared: ${fileBean.fileCacheKey()}")
        loadPlaceholder(placeholder)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        FileManagerLog.debugWithTag(logTag, "onLoadFailed: ${fileBean.fileCacheKey()}")
        loadPlaceholder(errorDrawable)
    }

    override fun onResourceReady(resource: T, transition: Transition<in T>?) {
        if (released) {
            return
        }
        val drawable = toDrawable(resource)
        if (drawable == null) {
            FileManagerLog.errorWithTag(logTag, "onResourceReady: Failed to obtain drawable")
            // A null drawable is routed through onLoadFailed with no error drawable, so the
            // placeholder resource is shown instead.
            onLoadFailed(null)
            return
        }
        showDrawable(drawable, toImageSize(resource))
    }

    // LiveData may only be set on the main thread
    fun postData(data: ThumbnailData) {
        if (context.mainLooper.isCurrentThread) {
            liveData.value = data
        } else {
            context.mainExecutor.execute {
                liveData.value = data
            }
        }
    }

    abstract fun toDrawable(resource: T): Drawable?

    abstract fun toImageSize(resource: T): ThumbnailData.ImageSize?

    fun showDrawable(drawable: Drawable, size: ThumbnailData.ImageSize? = null) {
        if (released) {
            return
        }
        FileManagerLog.debugWithTag(logTag, "onResourceReady: ${fileBean.fileCacheKey()}")
        postData(
            ThumbnailData(
                fileBean,
                drawable,
                allowCrossfade,
                allowPlaceholder,
                isPlaceHolder = false,
                size = size
            )
        )
    }

    /**
     * With no drawable given, falls back to the placeholder resource; the data is flagged
     * isPlaceHolder = false, which sets it apart from defaultData.
     */
    fun loadPlaceholder(drawable: Drawable? = null) {
        if (released) {
            return
        }
        FileManagerLog.debugWithTag(logTag, "loadWithPlaceholder: ${fileBean.fileCacheKey()}")
        val data = ThumbnailData(
            fileBean,
            drawable ?: ContextCompat.getDrawable(context, placeholderResId),
            allowCrossfade = true,
            allowPlaceholder = allowPlaceholder,
            isPlaceHolder = false
        )
        postData(data)
    }

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<ThumbnailData>) {
        if (released) {
            return
        }
        observers.add(lifecycleOwner)
        thumbnailLiveData.observe(lifecycleOwner, observer)
    }

}
