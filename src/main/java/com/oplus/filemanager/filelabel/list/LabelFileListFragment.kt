package com.oplus.filemanager.filelabel.list

import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import resources2.IdResources
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.ViewUtils
import app.filelist.FileItem2
import app.filelist.RecyclerSelectionFragment2
import helper.FileListHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loader.LoaderFactory
import navigation.NavigationInterface

//
// 标签列表 Fragment
//
class LabelFileListFragment : RecyclerSelectionFragment2() {

    companion object {
        private const val TAG = "LabelListFragment"
    }

    private val fileListHelper by lazy { FileListHelper() }

    private val fileLoader by lazy { LoaderFactory.createLoader(13) }

    private fun openFile(file: FileItem2, event: MotionEvent?) {
        activity?.let {
            var mediaImageIds: ArrayList<FileItem2>? = null
            // The media lookup runs on the IO dispatcher, and the click is always handed back on
            // the main thread. The image list stays null when the file has no media id.
            lifecycleScope.launch(Dispatchers.IO) {
                if (FileMediaHelper.hasMediaId(file)) {
                    mediaImageIds = FileMediaHelper.getMediaImageIds(
                        file,
                        mViewModel?.getSelectionStateLive()?.value?.getFileList()
                    )
                    withContext(Dispatchers.Main) {
                        mFileOperateController?.onFileClick(it, file, event, mediaImageIds)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        mFileOperateController?.onFileClick(it, file, event, mediaImageIds)
                    }
                }
            }
        }
    }

    private fun checkFileExist(file: FileItem2) {
        // This runs in the lifecycle scope, so the check is dropped if the fragment's lifecycle
        // ends first.
        lifecycleScope.launch {
            // Reload the list when the file is no longer there
            if (!file.checkExist()) {
                mViewModel?.reloadData()
            }
        }
    }

    private fun startListSelectModeObserver(viewModel: LabelFileListViewModel) {
        viewModel.getListModel().observe(this, object : Observer<Int> {
            override fun onChanged(value: Int) {
                // Until the mode state leaves its initial state, only the toolbar tag is set and
                // the list is left untouched. That tag makes the next normal-mode switch animate.
                if (!viewModel.getModeState().isInitState()) {
                    mToolbar?.setTag(ViewIdResIds.toolbar_animation_id, true)
                    return
                }
                FileManagerLog.d(TAG, "mListModel=$value")
                // A value of 2 enters selection mode, and any other value restores normal mode.
                if (value == 2) {
                    onSelectionModeChanged(true)
                    mAdapter?.setSelectionMode(true)
                    setSelectionData(mViewModel?.getSelectionData())
                    mRecyclerView?.let { recyclerView ->
                        val navigationTool = mActivity?.findViewById<View>(IdResources.navigation_tool)
                        // The bottom padding is the navigation tool's height plus 22dp, so the
                        // last rows are not hidden under the tool.
                        recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            ViewUtils.getNavigationToolHeight(recyclerView, navigationTool)
                                    + MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_22dp)
                        )
                    }
                    mToolbar?.let { toolbar ->
                        showSelectionToolbarAnimation(toolbar, {
                            setupSelectionToolbar(toolbar)
                            refreshSelectionToolbar(toolbar)
                        })
                        toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
                    }
                    // The navigation is shown and its items enabled through a posted action, not
                    // inline.
                    postNavigationAction {
                        (mActivity as? NavigationInterface)?.let { navigation ->
                            navigation.showNavigation()
                            mViewModel?.setNavigateItemAble(navigation)
                        }
                    }
                } else {
                    setSelectionData(null)
                    mAdapter?.setSelectionMode(false)
                    // Without the navigation tool, the bottom padding falls back to a fixed 52dp.
                    mRecyclerView?.let { recyclerView ->
                        recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.dimen_52dp)
                        )
                    }
                    mToolbar?.let { toolbar ->
                        switchToolbarWithAnimation(toolbar, {
                            setupNormalToolbar(toolbar)
                            refreshNormalToolbar(toolbar)
                        }, toolbar.getTag(ViewIdResIds.toolbar_animation_id) == true)
                        toolbar.setTag(ViewIdResIds.toolbar_animation_id, true)
                    }
                    onSelectionModeChanged(false)
                    postNavigationAction {
                        (mActivity as? NavigationInterface)?.hideNavigation()
                    }
                }
            }
        })
    }

}
