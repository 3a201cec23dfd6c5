package com.velvatra.common.controller

import app.filelist.ContentLoader
import com.velvatra.common.utils.FileManagerLog
import android.util.SparseArray

/**
 * 本类为独立Loader提供者，通过Loader的ID来标识唯一的Loader，实现Loader的生命周期
 */
class LoaderController {

    private val loaders = SparseArray<LoaderInfo>()

    fun initLoader(id: Int, loaderCallbacks: LoaderCallbacks) {
        // Re-initialising an id replaces its entry. destroyLoader calls the old entry's destroy()
        // and removes it from the map.
        if (loaders.get(id) != null) {
            destroyLoader(id, loaderCallbacks)
        }
        // When the callbacks return null, nothing is stored. Any earlier entry for this id has
        // already been removed.
        val loader: ContentLoader = loaderCallbacks.onCreateLoader() ?: run {
            FileManagerLog.warnWithTag(TAG, "initLoader loader null, id=$id, listener=$loaderCallbacks")
            return
        }
        val loaderInfo = LoaderInfo(
            id, loader, loaderCallbacks
        )
        loaders.put(id,loaderInfo)
    }

    private fun destroyLoader(id: Int, next: LoaderCallbacks) {
        loaders.get(id)?.destroy(next)
        loaders.remove(id)
    }

    fun destroyLoaders() {
        // Every entry is destroyed before the map is cleared, so all loaders are cancelled and
        // their listeners told.
        for (index in 0 until loaders.size()) {
            (loaders.valueAt(index) as LoaderController.LoaderInfo).destroy()
        }
        loaders.clear()
    }

    /**
     * 对Loader及Listener的简单封装
     */
    class LoaderInfo constructor(
        val loaderId: Int,
        private val loader: ContentLoader,
        loaderListener: LoaderCallbacks
    ) : ContentLoader.LoadListener {

        /**
         * This is nullable so destroy() can detach it; load events that arrive after destroy reach
         * no one.
         */
        private var listener: LoaderCallbacks? = loaderListener

        init {
            // Loading starts while the LoaderInfo is still being constructed, before it is put in
            // the map, so callbacks can arrive before initLoader returns.
            loader.registerListener(loaderId, this)
            loader.startLoading()
        }

        override fun onLoadStart(loader: ContentLoader) {
            FileManagerLog.debugWithTag(TAG, "onLoadStart: loader=$loader, mLoaderListener=$listener")
            listener?.onLoadStart()
        }

        override fun onLoadCanceled(loader: ContentLoader) {
            FileManagerLog.debugWithTag(TAG, "onLoadCanceled: loader=$loader, mLoaderListener=$listener")
            listener?.onLoadCanceled()
        }

        override fun onLoadComplete(loader: ContentLoader, data: Any?) {
            FileManagerLog.debugWithTag(TAG, "onLoadComplete: loader=$loader, mLoaderListener=$listener")
            listener?.onLoadComplete(data)
        }

        fun destroy(next: LoaderCallbacks? = null) {
            // The load is cancelled and abandoned before the listener is unregistered.
            // onLoadDestroy is sent before the reference is dropped, but not to callbacks that go
            // on with the new loader (the same ones re-initialised): BaseLoader drops its view
            // model there.
            loader.cancelLoad()
            loader.abandon()
            loader.onDestroy()
            loader.unregisterListener()
            if (listener !== next) listener?.onLoadDestroy()
            listener = null
        }

    }

    companion object {
        private const val TAG = "LoaderController"
    }

}
