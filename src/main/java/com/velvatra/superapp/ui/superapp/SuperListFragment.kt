package com.velvatra.superapp.ui.superapp

import android.view.MenuItem
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.velvatra.common.fileutils.FileMediaHelper
import com.velvatra.common.utils.injectFactory
import com.velvatra.fileoperate.NormalFileOperateController
import app.filelist.FileItem2
import app.filelist.FileListState
import app.filelist.RemoteFileCallbackHolder
import guide.GuideController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.scope.activityScope
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinScopeComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import search.GlobalSearchController
import app.toolbar.ToolbarLayoutListener

/**
 * A fragment representing a list of Items.
 */
class SuperListFragment : KoinScopeComponent, BaseVMActionFragment<SuperListViewModel>() {

    val fileOperateController: NormalFileOperateController? =
        get(named(BuiltInFeatureHub.FeatureType.SUPER_APP_FILE_OPERATE))

    private val adapter: RemoteFileCallbackHolder? =
        get(named(BuiltInFeatureHub.FeatureType.SUPER_APP_ADAPTER)) {
            // The fragment itself is passed as the factory parameter when the adapter is resolved.
            parametersOf(this)
        }

    override val scope: Scope by activityScope()

    override val viewModel: SuperListViewModel by viewModel()

    /**
     * 处理文件点击
     */
    private suspend fun handleFileClick(
        file: FileItem2,
        activity: FragmentActivity,
        motionEvent: MotionEvent,
    ) {
        // This stays null for files without a media id, so onFileClick then receives no image
        // list.
        var mediaIds: ArrayList<FileItem2>? = null
        if (FileMediaHelper.hasMediaId(file)) {
            val fileList = model?.selectionStateLive?.value?.fileList
            mediaIds = FileMediaHelper.getMediaImageIds(file, fileList)
            // Only the media id lookup runs on the caller's dispatcher; the click itself is always
            // handled on the main thread.
            withContext(Dispatchers.Main) {
                fileOperateController?.onFileClick(activity, file, motionEvent, mediaIds)
            }
        } else {
            withContext(Dispatchers.Main) {
                fileOperateController?.onFileClick(activity, file, motionEvent, mediaIds)
            }
        }
    }

    inner class ItemClickCallback : (FileItem2) -> Unit {
        override fun invoke(item: FileItem2) {
            adapter?.onItemClick(item)
        }
    }

    inner class UpdateStateCallback(private val viewModel: SuperListViewModel) :
        (FileListState?) -> Unit {
        override fun invoke(state: FileListState?) {
            // The !! throws a NullPointerException if a null state is delivered, so callers must
            // only send non-null states.
            applyUiStateOf(state!!, viewModel)
        }
    }

    inner class UpdateCountCallback(private val viewModel: SuperListViewModel) :
        (Int?) -> Unit {
        override fun invoke(count: Int?) {
            // A null count throws here as well, so the count source must never emit null.
            updateToolbarState(viewModel, count!!)
        }
    }

    override fun onMenuItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            MENU_SEARCH -> {
                val globalSearchController: GlobalSearchController by injectFactory()
                globalSearchController.setPathRecordLive(viewModel)
                globalSearchController.triggerSearch(this, true)
                true
            }
            MENU_DISMISS_RECOMMEND -> {
                //消失推荐区
                val toolbarLayoutListener: ToolbarLayoutListener by injectFactory()
                // The hidden status is stored before the toolbar is recreated, so the new status
                // is already set when it rebuilds.
                viewModel.setCurrentRecommendStatus(RecommendStatus.RECOMMEND_HIDE)
                toolbarLayoutListener.forceRecreate()
                true
            }
            else -> super.onMenuItemSelected(item)
        }
    }

    fun showGuideDialog(animate: Boolean) {
        val guideController: GuideController by injectFactory()
        guideController.showGuideDialogIfNeed(animate)
    }

}
