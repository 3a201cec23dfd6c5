/*
 * Serves as a Glide ModelLoaderFactory that hands out a DocModelLoader bound to the application
 * context on each build. Its companion picks and caches one process-wide IDocThumbnailLoader.
 * Providers are sorted by DocLoaderPriority, and the first one that reports support creates the
 * loader. A null result sets isUnSupport, so later getInstance calls return null at once until
 * release clears both fields.
 */
package com.velvatra.thumbnail.doc

import android.content.Context

import androidx.annotation.Keep

import com.velvatra.thumbnail.ThumbnailManager
import com.velvatra.thumbnail.WpsDocLoaderProvider
import com.velvatra.thumbnail.YoZoDocLoaderProvider

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import docsupport.DocLoaderPriority
import docsupport.DocLoaderProvider
import docsupport.DocLogger
import docsupport.DocModelLoader

/**
 * Builds [DocModelLoader]s and keeps the shared [IDocThumbnailLoader] picked from the
 * supported doc loader providers.
 */
@Keep
class DocThumbnailLoaderFactory(context: Context) :
    ModelLoaderFactory<Any, Any> {

    /**
     * Stores the application context rather than the caller's context, since this factory can
     * outlive a single screen.
     */
    private val appContext: Context = context.applicationContext

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<Any, Any> {
        // Unchecked cast, because the factory is registered for Any to Any models.
        return DocModelLoader(appContext) as ModelLoader<Any, Any>
    }

    override fun teardown() = Unit

    companion object {

        private const val TAG = "DocThumbnailLoaderFactory"

        @Volatile
        private var availableInstance: IDocThumbnailLoader? = null

        @Volatile
        private var isUnSupport: Boolean = false

        @JvmStatic
        internal fun createInstance(context: Context): IDocThumbnailLoader? {
            // The usagePriority values from the configs set the order, and firstOrNull picks the
            // first provider whose isSupported returns true. createLoader may still yield null.
            val loader =
                listOf<DocLoaderProvider>(
                    WpsDocLoaderProvider(
                        ThumbnailManager.WpsDocConfigs.usagePriority,
                        context
                    ),
                    YoZoDocLoaderProvider(
                        ThumbnailManager.YoZoDocConfigs.usagePriority,
                        context
                    )
                ).sortedWith(DocLoaderPriority())
                    .firstOrNull { provider -> provider.isSupported() }
                    ?.createLoader()
            if (loader == null) {
                DocLogger.warn(TAG, "createInstance: no available impl")
            }
            return loader
        }

        @Keep
        @JvmStatic
        fun getInstance(context: Context): IDocThumbnailLoader? {
            // Locks on the companion object, the same monitor @Synchronized uses for release, so
            // creation and release never interleave.
            return synchronized(this) {
                availableInstance ?: kotlin.run {
                    // Non-local return out of the inline lambdas, so getInstance itself returns
                    // null without trying the providers again.
                    if (isUnSupport) return null
                    createInstance(context.applicationContext)
                        .also { availableInstance = it }
                        .also { if (it == null) isUnSupport = true }
                }
            }
        }

        @Keep
        @JvmStatic
        @Synchronized
        fun release() {
            availableInstance?.release()
            // Clearing both fields makes the next getInstance run provider selection from scratch.
            availableInstance = null
            isUnSupport = false
        }

    }
}
