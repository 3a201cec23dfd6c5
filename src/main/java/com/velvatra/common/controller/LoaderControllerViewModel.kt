/*
 * Ties one LoaderController to a ViewModelStoreOwner. get() reaches the controller through the
 * owner's view model, which creates it on first request and destroys all of its loaders when the
 * view model is cleared.
 */
package com.velvatra.common.controller

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.filelist.BaseViewModel

class LoaderControllerViewModel : BaseViewModel() {

    private var loaderController: LoaderController? = null

    fun getLoaderController(): LoaderController {
        if (loaderController == null) {
            loaderController = LoaderController()
        }
        return loaderController!!
    }

    override fun onCleared() {
        super.onCleared()
        // This is skipped if no controller was ever requested. Otherwise each loader is cancelled
        // and its callbacks receive onLoadDestroy.
        loaderController?.destroyLoaders()
    }

    companion object {
        /**
         * 提供给Activity或者Fragment获取LoaderController的方法。
         */
        fun get(owner: ViewModelStoreOwner): LoaderController {
            val viewModel = ViewModelProvider(owner)[LoaderControllerViewModel::class.java]
            return viewModel.getLoaderController()
        }
    }
}
