/*
 * Drives a preview card for one archive: a header with the archive's icon, name and size/date
 * line, a path bar, and a list of the archive's entries. bindArchiveFile fills the header, while
 * bindCompressModel wires a CompressPreviewViewModel by first seeding the path bar and then
 * observing its list and position streams. The list and position handlers do nothing until that
 * model's listStateHolder.initState is true. Item taps record the first visible row and its pixel
 * offset through archiveModel.viewModel. The object registers itself with the fragment at
 * construction and again on each lifecycle start, and unregisters on stop.
 */
package com.oplus.filemanager.preview.archive

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import app.callback.ItemClickListener
import app.filelist.FileItem2
import app.sidenav.animation.SlideItemAnimator
import app.thumbnail2.ArchiveIcons
import archive.preview.ArchiveCardUi
import archive.preview.ArchivePreviewFragment
import archive.preview.ArchivePreviewViewModel
import com.velvatra.common.StringRes
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.controller.FileEmptyController
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.view.BrowserPathBar
import com.velvatra.common.view.FileManagerRecyclerView
import com.velvatra.compresspreview.ui.CompressPreviewAdapter
import com.velvatra.compresspreview.ui.CompressPreviewViewModel
import com.oplus.filemanager.preview.core.PreviewDataSink
import preview.R
import java.io.File

/**
 * Every view below is looked up once in previewCardLayout, so the layout must already contain
 * these ids when the card is built.
 */
internal class ArchivePreviewCardUiImpl(
    private val fragment: ArchivePreviewFragment,
    private val archiveModel: ArchivePreviewViewModel,
    private val previewCardLayout: ConstraintLayout,
) : ArchiveCardUi, PreviewDataSink, DefaultLifecycleObserver, ItemClickListener {

    private val fileIcon: AppCompatImageView = previewCardLayout.findViewById(R.id.preview_archive_file_icon)
    private val fileNameView: AppCompatTextView = previewCardLayout.findViewById(R.id.preview_archive_file_name)
    private val fileInfoView: AppCompatTextView = previewCardLayout.findViewById(R.id.preview_archive_file_info)
    private val pathBar: BrowserPathBar = previewCardLayout.findViewById(R.id.preview_archive_path_bar)
    private val contentsView: FileManagerRecyclerView = previewCardLayout.findViewById(R.id.preview_archive_file_contents)
    private val bodyView: ViewGroup = previewCardLayout.findViewById(R.id.preview_archive_body)
    private fun cardContext(): Context {
        return previewCardLayout.context
    }

    /**
     * The start padding is read from a dimension resource and passed to the adapter for its rows.
     */
    private val adapter = CompressPreviewAdapter(
        fragment.requireActivity(),
        fragment.lifecycle,
        cardContext().resources.getDimensionPixelOffset(R.dimen.preview_archive_item_padding_start)
    )
    /**
     * A grid with a span count of 1 lays the entries out as a single column.
     */
    private val layoutManager = GridLayoutManager(cardContext(), 1)
    private val itemAnimator = SlideItemAnimator()
    /**
     * Built on first use only; the controller is tied to the fragment's lifecycle, not the view's.
     */
    private val emptyControllerLazy = lazy { FileEmptyController(fragment.lifecycle) }

    private fun emptyController() =
        emptyControllerLazy.value

    private fun hideEmptyState() {
        emptyController().hideEmptyView()
    }

    private fun showEmptyState() {
        // Without a BaseVMActivity host the empty view is not shown at all.
        val vmActivity = vmActivity() ?: return
        FileManagerLog.debugWithTag(TAG, "showEmptyView")
        emptyController().showEmptyFileView(vmActivity, bodyView)
        emptyController().setEmptyTextViewId(StringRes.empty_file)
    }

    private fun onPositionModelChanged(
        compressPreviewViewModel: CompressPreviewViewModel,
        positionModel: CompressPreviewViewModel.PositionState
    ) {
        // Skips updates until the list state is initialised.
        if (!compressPreviewViewModel.listStateHolder.initState) {
            return
        }
        // Needs both a path helper and a non-empty root, otherwise the path bar is left unchanged.
        val pathHelper = compressPreviewViewModel.pathHelper ?: return
        var newPath =
            pathHelper.getRootPath()?.takeIf { it.isNotEmpty() } // must have root path
                ?: return
        FileManagerLog.debugWithTag(TAG, "onPositionModelChanged")
        // Example: root "/x.zip" and pathName "dir/" give "/x.zip/dir/", which the trim below
        // turns into "/x.zip/dir"; an empty pathName leaves just the root.
        val relativePath = positionModel.pathName
        if (relativePath.isNotEmpty()) {
            newPath += File.separator + relativePath
        }
        // remove last separator
        if (newPath.endsWith(File.separator)) {
            newPath = newPath.substring(0, newPath.lastIndexOf(File.separator))
        }
        // Setting the path only when it differs keeps repeated deliveries of the same position
        // from resetting the bar.
        if (pathBar.getCurrentPath() != newPath) {
            pathBar.setCurrentPath(newPath)
        }
    }

    fun updateDirVisibility(compressPreviewViewModel: CompressPreviewViewModel) {
        // The bar is shown only when the directory map has more than one entry; a null map or a
        // single entry hides it.
        val hasDir = compressPreviewViewModel.getDirMap()?.let { it.size > 1 } ?: false
        FileManagerLog.debugWithTag(TAG, "checkDirInPreview: hasDir=$hasDir")
        if (hasDir) pathBar.visibility = View.VISIBLE else pathBar.visibility = View.GONE
    }

    /**
     * Null when the host activity is missing or is not a BaseVMActivity.
     */
    fun vmActivity() = fragment.activity as? BaseVMActivity

    fun onFileUiModelChanged(
        compressPreviewViewModel: CompressPreviewViewModel,
        fileUiModel: CompressPreviewViewModel.UiState
    ) {
        if (!compressPreviewViewModel.listStateHolder.initState) {
            return
        }
        FileManagerLog.debugWithTag(
            TAG,
            "onFileUiModelChanged: fileList.size=${fileUiModel.fileList.size}"
        )
        if (fileUiModel.fileList.isEmpty()) {
            showEmptyState()
        } else {
            hideEmptyState()
        }
        (fileUiModel.fileList as? MutableList<*>)?.let { list ->
            itemAnimator.setSlideRight(compressPreviewViewModel.isSlideRight)
            adapter.setData(
                list,
                fileUiModel.selected,
                // A loaded list replaces the rows shown (setData's clearFirst), so a repeated
                // delivery shows it once.
                compressPreviewViewModel.listStateHolder.initState
            )
        }
    }

    fun observeModel(compressPreviewViewModel: CompressPreviewViewModel) {
        updateDirVisibility(compressPreviewViewModel)

        val viewLifecycleOwner = fragment.viewLifecycleOwner

        // The current value is handled right away, before the observer is attached.
        compressPreviewViewModel.uiStateLive.value?.let {
            onFileUiModelChanged(
                compressPreviewViewModel,
                it
            )
        }
        // Observing with the view lifecycle owner detaches the observer when the fragment's view
        // is destroyed.
        compressPreviewViewModel.uiStateLive.observe(viewLifecycleOwner) {
            onFileUiModelChanged(compressPreviewViewModel, it)
        }
        compressPreviewViewModel.positionLive.value?.let {
            onPositionModelChanged(
                compressPreviewViewModel,
                it
            )
        }
        compressPreviewViewModel.positionLive.observe(viewLifecycleOwner) {
            onPositionModelChanged(compressPreviewViewModel, it)
        }
    }

    fun setPreviewPath(compressPreviewViewModel: CompressPreviewViewModel) {
        val pathHelper = compressPreviewViewModel.pathHelper
        if (pathHelper == null) {
            FileManagerLog.errorWithTag(TAG, "setPreviewPath: ERROR! no FilePathHelper")
            return
        }
        val rootPath = pathHelper.getRootPath()
        // A null root keeps whatever path the bar already shows, but the helper and listener are
        // still installed.
        if (rootPath != null) {
            pathBar.resetPath(rootPath)
        }
        pathBar.setPathHelper(pathHelper)
        pathBar.setPathSelectListener(object : BrowserPathBar.PathSelectListener {
            // Navigation goes through the view model by segment index, which then emits a new
            // position.
            override fun onPathSelected(pathPosition: Int, absolutePath: String?) {
                compressPreviewViewModel.onPathItemClick(pathPosition)
            }
        })
    }

    /**
     * Shows the empty views and asks the archive view model to refresh; the given collection is
     * not read here.
     */
    override fun setItems(configList: Collection<*>) {
        emptyController().showEmptyViews()
        archiveModel.viewModel.refreshUi()
    }

    override fun bindArchiveFile(archiveFile: FileItem2) {
        fileNameView.text = archiveFile.name
        val iconRes = ArchiveIcons.resolveZipIcon(archiveFile)
        fileIcon.setImageResource(iconRes)

        // Size and modified time are formatted separately and then joined into one info line.
        val formattedSize = CommonUtils.formatFileSize(archiveFile.size)
        val formattedDate =
            CommonUtils.formatDateTimeShort(cardContext(), archiveFile.modifiedTime)
        val infoText = CommonUtils.formatSizeAndLabel(cardContext(), formattedSize, formattedDate)
        fileInfoView.text = infoText
    }

    override fun bindCompressModel(compressModel: CompressPreviewViewModel) {
        // The path bar gets its helper and root before observeModel runs, so the first position
        // update can build on that root.
        setPreviewPath(compressModel)
        observeModel(compressModel)
    }

    override fun onItemClick(view: View, position: Int) {
        val vmActivity = vmActivity()
        if (vmActivity == null) {
            FileManagerLog.errorWithTag(TAG, "onItemClick: ERROR! not BaseVMActivity")
            return
        }
        // A position without an item key only logs an error.
        adapter.getItemKeyAt(position)?.let {
            // save position
            val pos = layoutManager.findFirstVisibleItemPosition()
            val top = contentsView.paddingTop
            val v = layoutManager.findViewByPosition(pos)
            val offset = if (v != null) {
                v.top - top
            } else {
                0
            }
            archiveModel.viewModel.saveItemPosition(vmActivity, it, pos, offset)
        } ?: FileManagerLog.errorWithTag(TAG, "onItemClick: ERROR! no item key")
    }

    /**
     * A long press is handled exactly like a tap.
     */
    override fun onItemLongClick(view: View, position: Int) {
        onItemClick(view, position)
    }

    /**
     * Each start re-registers with the fragment, pairing with the removal in onStop.
     */
    override fun onStart(owner: LifecycleOwner) {
        fragment.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        fragment.removeObserver(this)
    }

    override fun setVisible(visible: Boolean) {
        if (visible) {
            previewCardLayout.visibility = View.VISIBLE
        } else {
            previewCardLayout.visibility = View.GONE
        }
    }

    /**
     * Stable ids and choice mode off are set before the adapter is attached, and each animation
     * phase lasts 100 ms.
     */
    init {
        adapter.setHasStableIds(true)
        adapter.setChoiceModeWithNotify(false)
        adapter.setOnRecyclerItemClickListener(this)
        contentsView.setNestedScrollingEnabled(true)
        contentsView.setClipToPadding(false)
        contentsView.setVerticalFadingEdgeEnabled(true)
        contentsView.setAdapter(adapter)
        contentsView.setLayoutManager(layoutManager)
        itemAnimator.setRemoveDuration(100L)
        itemAnimator.setMoveDuration(100L)
        itemAnimator.setAddDuration(100L)
        itemAnimator.setChangeDuration(100L)
        contentsView.setItemAnimator(itemAnimator)
        // Registering with fragment.lifecycle is what makes onStart and onStop above get called.
        fragment.addObserver(this)
        fragment.lifecycle.addObserver(this)
    }

    companion object {
        private const val TAG = "ArchivePreviewCardUiImpl"
    }
}
