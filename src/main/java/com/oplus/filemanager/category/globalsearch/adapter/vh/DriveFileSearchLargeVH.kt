/*
 * Shows cloud drive search results in the shared large-list row layout and changes the parts that
 * do not apply to drive files. Rows are built through create, which inflates the layout, resolves
 * the corner radius and turns off thumbnail rounding and detail updates on the new holder. Size,
 * duration and alias binding are replaced by a dash or by no-ops. The thumbnail step sets up the
 * cloud document API before the file icon is loaded.
 */
package com.oplus.filemanager.category.globalsearch.adapter.vh

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.filelist.FileItem2
import cloud.CloudDocumentApi
import cloud.CloudDriveNotifier
import com.velvatra.common.ColorRes
import com.velvatra.common.DimenRes
import com.velvatra.common.utils.Injector
import com.velvatra.common.view.FileThumbView
import com.velvatra.common.view.TextViewSnippet
import com.velvatra.common.viewholder.FileBrowserLargeListVH
import file.helper.FileHelper
import java.util.HashMap

class DriveFileSearchLargeVH(
    convertView: View,
    private val cornerRadius: Int
) : FileBrowserLargeListVH(
    convertView,
    cornerRadius,
    false
) {

    companion object{
        fun create(parent: ViewGroup, radius: Int = 0): DriveFileSearchLargeVH{
            val context = parent.context
            val view = LayoutInflater.from(context).inflate(FileBrowserLargeListVH.layoutRes, parent, false)
            // A radius of 0 means the default is used, so create(parent) takes file_list_bg_radius
            // and create(parent, 12) keeps 12.
            val cardViewRadius = if (radius == 0) {
                context.resources.getDimensionPixelSize(DimenRes.file_list_bg_radius)
            } else {
                radius
            }
            return DriveFileSearchLargeVH(view, cardViewRadius).apply {
                // These flags are set on the holder after construction, so they are in place
                // before the first bind.
                this.thumbnailRounded = false
                this.enableDetailUpdate = false
            }
        }
    }

    override fun bindSizeOrDash(
        context: Context,
        textView: TextView,
        file: FileItem2,
        sizeCache: HashMap<String, String>
    ) {
        // Drive rows never show a real size, and the size cache is not read.
        textView.text = "--"
    }

    override fun bindDuration(durationTv: TextView, file: FileItem2) {
        // The duration view is left unchanged for drive files.
        return
    }

    override fun bindAnotherName(
        detailTv: TextView,
        anotherNameTv: TextViewSnippet,
        file: FileItem2
    ) {
        // Both the detail view and the alias view are left as they already are.
        return
    }

    override fun isInDragHotspot(event: MotionEvent): Boolean {
        return false
    }

    override fun bindThumbnail(
        context: Context,
        thumbnailImg: FileThumbView,
        detailTv: TextView,
        file: FileItem2
    ) {
        // The document API is handed to CloudDriveNotifier before the icon is set, so it is in
        // place on each thumbnail bind.
        val cloudDocumentServiceApi = Injector.injectFactory<CloudDocumentApi>()
        CloudDriveNotifier.setDocumentApi(cloudDocumentServiceApi)
        // The icon uses the cornerRadius resolved in create, and a transparent background then
        // replaces whatever background the thumbnail view had.
        FileHelper.instance.setFileIcon(context, file, cornerRadius, thumbnailImg)
        thumbnailImg.setBackgroundResource(ColorRes.color_transparent)
        return
    }
}
