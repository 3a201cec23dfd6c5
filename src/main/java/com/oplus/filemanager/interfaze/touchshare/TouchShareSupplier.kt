/*
 * Links a fragment's lifecycle to an injected TouchShareHandler so that a touch share can send the
 * fragment's files. attachSupplier registers the supplier as a lifecycle observer. On each resume
 * the supplier sets a listener on the handler, and when that listener reports an agent found,
 * handleShareAgentFound checks for rejection, expands directories into their files and passes the
 * list to handleTouchEvent. Pause dismisses the handler, and destroy releases it and removes the
 * observer; subclasses provide the files through get.
 */
package com.oplus.filemanager.interfaze.touchshare

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velvatra.common.fileutils.FileDisplayHelper
import com.velvatra.common.fileutils.JavaFileHelper
import com.velvatra.common.utils.Injector
import com.velvatra.common.utils.LogUtils
import app.filelist2.FileActionCallback
import app.filelist.BaseMediaFragment
import app.filelist.FileItem2
import org.koin.core.component.inject
import org.koin.mp.KoinPlatformTools
import app.threads.ThreadUtils
import java.util.function.Supplier

abstract class TouchShareSupplier(open val fragmentId: Int) : DefaultLifecycleObserver, Supplier<List<FileItem2>> {

    companion object {
        internal const val TAG: String = "TouchShareSupplier"

        /**
         * 传入fragment进行绑定监听生命周期
         */
        fun attachSupplier(fragment: Fragment, supplier: TouchShareSupplier) {
            fragment.lifecycle.addObserver(supplier)
        }

        fun attachToFragment(fragment: BaseMediaFragment<*>, callback: FileActionCallback?) {
            attachSupplier(
                fragment,
                TouchShareFragmentSupplier(
                    fragment.id,
                    fragment.activity,
                    fragment.fragmentViewModel,
                    callback
                )
            )
        }

        /**
         * Each directory is replaced by the items that JavaFileHelper.listFileItems returns, and
         * each of those is expanded again, so only non-directory items reach the list; a null
         * listing adds nothing. For example, a directory holding two files and an empty
         * subdirectory contributes two items.
         */
        private fun collectFiles(recursive: Boolean, list: MutableList<FileItem2>, file: FileItem2) {
            if (file.isDirectory) {
                JavaFileHelper.listFileItems(file, recursive)?.forEach {
                    collectFiles(recursive, list, it)
                }
            } else {
                list.add(file)
            }
        }

        /**
         * Because runCatching is inline, the return statements leave this whole method. Any
         * exception from the rejection check, the expansion or the handler is logged instead of
         * thrown. A rejection and an empty file list each end in a different isSupportedType call,
         * and neither sends a touch event.
         */
        internal fun handleShareAgentFound(supplier: TouchShareSupplier, found: Boolean) {
            LogUtils.d(TAG, "onFragmentResume ${supplier.fragmentId} share agent found:$found")
            runCatching {
                if (found) {
                    // The Boolean result of ThreadUtils.runIo decides this branch.
                    if (ThreadUtils.runIo {
                            supplier.isShareRejected()
                        }) {
                        LogUtils.e(TAG, "onFragmentResume ${supplier.fragmentId} share reject!!!")
                        supplier.shareAgent?.isSupportedType(2)
                        return
                    }
                    val list = supplier.flatMapShareFiles()
                    if (list.isEmpty()) {
                        LogUtils.e(TAG, "onFragmentResume ${supplier.fragmentId} share file is empty!!!")
                        supplier.shareAgent?.isSupportedType(1)
                        return
                    }
                    supplier.shareAgent?.handleTouchEvent(supplier.fragmentId, list)
                }
            }.onFailure {
                LogUtils.e(TAG, "share agent found error", it)
            }
        }
    }



    private val shareAgent: TouchShareHandler?
        get() = shareApi.value
    fun flattenShareFile(file: FileItem2, recursive: Boolean): List<FileItem2> {
        val mutableListOf = mutableListOf<FileItem2>()
        collectFiles(recursive, mutableListOf, file)
        return mutableListOf
    }

    /**
     * Each item from get is expanded and the results are joined in order, so one plain file plus a
     * directory holding three files logs origin 2 and result 4.
     */
    fun flatMapShareFiles(): List<FileItem2> {
        val get = get()
        val mutableListOf = mutableListOf<FileItem2>()
        val recursive = !FileDisplayHelper.isHiddenFilesShown()
        get.forEach { file ->
            mutableListOf.addAll(flattenShareFile(file, recursive))
        }
        LogUtils.d(TAG, "flatMapShareFiles origin:${get.size} result:${mutableListOf.size}")
        return mutableListOf
    }

    open fun isShareRejected(): Boolean { //是否拒绝，如果子类开放
        return false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        LogUtils.e(TAG, "onDestroy")
        shareAgent?.release()
        owner.lifecycle.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        LogUtils.d(TAG, "onPause $fragmentId")
        shareAgent?.dismiss()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        LogUtils.d(TAG, "onResume $fragmentId")
        shareAgent?.apply {
            // A null argument counts as not found, and the listener is set again on every resume.
            setListener {
                handleShareAgentFound(this@TouchShareSupplier, it == true)
            }
        }
    }

    /**
     * lazy keeps the first outcome, so injection is tried only once; after a failure the kept null
     * turns every shareAgent call into a no-op.
     */
    private val shareApi: Lazy<TouchShareHandler?> = lazy {
        runCatching {
            Injector.inject<TouchShareHandler>().value
        }.onFailure {
            LogUtils.e("Injector", "inject has error:" + it.message)
        }.getOrNull()
    }


}
