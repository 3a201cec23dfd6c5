/*
 * Looks up the remote preview page's views once, from the inflated root, and hands them to
 * PreviewBase and the RemotePreviewViews callers under their roles. Several views serve two roles.
 * The title snippet is both the name and the snippet view. The time text is both the date and the
 * title view, the size text is both the size and the subtitle view, and the image layout is the
 * footer. setLoading switches between the info panel and the image layout, then passes the same
 * flag to the base class.
 */
package com.oplus.filemanager.preview.remote

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.coui.appcompat.button.COUIButton
import com.oplus.filemanager.preview.core.PreviewBase
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.oplus.filemanager.preview.widget.PreviewScrollView
import com.velvatra.common.view.TextViewSnippet
import preview.R

/**
 * The remote preview page's views (fragment_preview_remote): the thumbnail, the file's name, time,
 * size and path, and the download button; the info panel with the type icon while no thumbnail
 * shows.
 */
class RemotePreviewContainer(rootLayout: View) : PreviewBase(), RemotePreviewViews {
    /**
     * Each lookup is assigned to a non-null property, so a root missing one of these ids makes
     * construction throw NullPointerException.
     */
    private val root: ConstraintLayout = rootLayout.findViewById(R.id.preview_remote_root)
    private val infoSuite: PreviewFileInfoSuite = rootLayout.findViewById(R.id.preview_remote_def_info)
    private val imageLayout: ConstraintLayout = rootLayout.findViewById(R.id.preview_remote_image_layout)
    private val image: AppCompatImageView = rootLayout.findViewById(R.id.preview_remote_image)
    private val title: TextViewSnippet = rootLayout.findViewById(R.id.preview_remote_title)
    private val time: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_time_info)
    private val sizeInfo: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_size_info)
    private val pathInfo: AppCompatTextView = rootLayout.findViewById(R.id.preview_remote_path_info)
    private val scroll: PreviewScrollView = rootLayout.findViewById(R.id.preview_remote_scroll_area)
    private val divider: View = rootLayout.findViewById(R.id.preview_remote_divider)
    private val download: COUIButton = rootLayout.findViewById(R.id.preview_remote_download)

    override val loadingState: PreviewFileInfoSuite get() = infoSuite
    override val nameView: TextViewSnippet get() = title
    override val dateView: AppCompatTextView get() = time
    override val sizeView: AppCompatTextView get() = sizeInfo

    override fun getActionButton(): COUIButton = download
    override fun getIconView(): AppCompatImageView = image
    override fun getContainerLayout(): ConstraintLayout = root
    override fun getSnippetView(): TextViewSnippet = title
    override fun getFooterLayout(): ConstraintLayout = imageLayout
    override fun getDescView(): AppCompatTextView = pathInfo
    override fun getScrollView(): PreviewScrollView = scroll
    override fun getDividerView(): View = divider
    override fun getSubtitleView(): AppCompatTextView = sizeInfo
    override fun getTitleView(): AppCompatTextView = time

    /** true: no thumbnail (yet, or for this type), the info panel with the type icon shows. */
    override fun setLoading(isPlaceholder: Boolean) {
        // The two panels are set opposite each other: true shows the info panel and hides the
        // image layout, and false does the reverse.
        infoSuite.visibility = if (isPlaceholder) View.VISIBLE else View.GONE
        imageLayout.visibility = if (isPlaceholder) View.GONE else View.VISIBLE
        super.setLoading(isPlaceholder)
    }
}
