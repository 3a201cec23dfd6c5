/*
 * Sizes file thumbnail views for grid and list layouts and tracks the horizontal list margin for
 * the current window width. All pixel sizes are read once from application resources when the
 * object is first used. The margin fields are shared mutable state: updateListMargin writes
 * margin, sideStatus, smallScreenMode and sideMarginEnabled, and getCurrentMargin and
 * getDefaultMargin read them, so their results depend on the most recent update. The two
 * image-size methods choose one square size from the item's type and write it into the view's
 * existing layout params.
 */
package com.velvatra.common.utils

import android.content.Context
import android.text.TextUtils
import android.util.Size
import com.velvatra.common.DimenRes
import com.velvatra.common.MyApplication
import com.velvatra.common.base.BaseVMActivity
import com.velvatra.common.helper.FileTypeHelper
import com.velvatra.common.view.FileThumbView
import com.velvatra.thumbnail.ThumbnailManager
import app.compat.FeatureCompat
import app.filelist.FileItem2
import app.helper.DisplayUtils

object FileImageVHUtils {

    private const val TAG = "FileImageVHUtils"

    /**
     * Grid sizes below are paired with the list sizes that follow; each pair is applied by the
     * matching update*ImgSize method and never changes after initialisation.
     */
    private val gridVideoImageSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_grid_video_image_size)
    private val gridApkImageSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_grid_apk_image_size)
    private val gridDefaultIconSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_grid_default_icon_size)
    private val gridDocThumbnailSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_grid_doc_thumbnail_size)
    private val gridDirIconSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_grid_dir_icon_size)

    private val listVideoImageSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_video_image_size)
    private val listApkImageSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_apk_image_size)
    private val listDefaultIconSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_default_icon_size)
    private val listDocThumbnailSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_doc_thumbnail_size)
    private val listDirIconSize: Int =
        MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.file_list_dir_icon_size)

    /**
     * Used only by the list sizing branch for items whose category is 107.
     */
    private val mainImageWidth: Int = MyApplication.appContext.resources.getDimensionPixelSize(DimenRes.main_image_width)

    /**
     * Starts at 16dp and is overwritten by each updateListMargin call.
     */
    var margin: Int = MyApplication.appContext.resources?.getDimensionPixelSize(DimenRes.dimen_16dp) ?: 0
    /**
     * Returned by getCurrentMargin when sideStatus is 2 on a non-small screen.
     */
    var sideMargin: Int = MyApplication.appContext.resources?.getDimensionPixelSize(DimenRes.dimen_24dp) ?: 0
    /**
     * Initial value is true only on a large-screen OS whose current screen is not small. After
     * that it changes only through setSideMarginEnabled or when updateListMargin sees a small
     * screen.
     */
    private var sideMarginEnabled: Boolean = FeatureCompat.isLargeScreenOs() && !WindowUtils.isSmallScreen(
        MyApplication.appContext
    )
    /**
     * Set to true by updateListMargin on a small screen; no shown code sets it back to false.
     */
    var smallScreenMode = false
    /**
     * Stored by updateListMargin before any other check, so it updates even on the small-screen
     * early return.
     */
    var sideStatus: Int = 1

    /**
     * Recomputes margin from the usable window width. On a small screen it uses a fixed 16dp and
     * returns before measuring. Otherwise it converts the width to dp, subtracting sideWidth when
     * sideStatus is 1, and maps the window type to 16, 24 or 40dp. For example, a 2000px window
     * with a 400px sidebar at density 2.0 gives 800dp, which is medium on a tablet or fold and
     * yields 24dp.
     */
    @JvmStatic
    fun updateListMargin(activity: BaseVMActivity, sideWidth: Int, sideStatus: Int) {
        this.sideStatus = sideStatus
        val context: Context = activity
        if (WindowUtils.isSmallScreen(context)) {
            margin = context.resources?.getDimensionPixelSize(DimenRes.dimen_16dp) ?: 0
            smallScreenMode = true
            // Side margin is turned off here but never turned back on in this method.
            sideMarginEnabled = false
            FileManagerLog.debugWithTag(TAG, "changedListMargin small")
            return
        }
        val windowWidth: Int = ViewUtils.getScreenSize(activity).x
        //侧边栏状态为1时，扣除侧边栏宽度
        val widthDp: Int = if (sideStatus == 1) {
            DisplayUtils.pxToDp(MyApplication.appContext, windowWidth - sideWidth)
        } else {
            DisplayUtils.pxToDp(MyApplication.appContext, windowWidth)
        }
        // Height is passed as 0, so a width of 600–839dp always classifies as medium, never large.
        // On a device that is neither tablet nor fold the result is always small.
        val type = WindowUtils.getWindowSizeType(widthDp, 0)
        margin = when (type) {
            WindowUtils.TYPE_WINDOW_SMALL -> {
                context.resources?.getDimensionPixelSize(DimenRes.dimen_16dp)
            }

            WindowUtils.TYPE_WINDOW_MED -> {
                context.resources?.getDimensionPixelSize(DimenRes.dimen_24dp)
            }

            else -> {
                context.resources?.getDimensionPixelSize(DimenRes.dimen_40dp)
            }
        } ?: 0
        FileManagerLog.debugWithTag(
            TAG,
            "changedListMargin windowWidth=$windowWidth, sideWidth=$sideWidth, sideStatus=$sideStatus, widthDp=$widthDp, windowType: $type"
        )
    }

    /**
     * When sideStatus is 2, returns sideMargin unless small-screen mode is on. For any other
     * status it returns the last computed margin.
     */
    @JvmStatic
    fun getCurrentMargin(): Int {
        return if (sideStatus == 2) {
            if (smallScreenMode) {
                margin
            } else {
                sideMargin
            }
        } else margin
    }

    /**
     * Reads 20dp from resources on every call while side margin is enabled. Otherwise it returns
     * whatever updateListMargin last stored.
     */
    @JvmStatic
    fun getDefaultMargin(): Int {
        return if (sideMarginEnabled) {
            MyApplication.appContext.resources?.getDimensionPixelSize(DimenRes.dimen_20dp) ?: 0
        } else {
            margin
        }
    }

    @JvmStatic
    fun setSideMarginEnabled(isEnabled: Boolean) {
        sideMarginEnabled = isEnabled
    }

    /**
     * Writes a grid thumbnail size into img's layout params without calling requestLayout. A null
     * path returns with the params unchanged. The branches are tested in order and the first match
     * wins, so the document branch is skipped unless document thumbnails are supported, and those
     * items then reach the later checks.
     */
    @JvmStatic
    fun updateFileGridImgSize(context: Context, img: FileThumbView, file: FileItem2) {
        val filePath = file.path
        val category = file.fileType
        if (filePath == null) {
            FileManagerLog.debugWithTag(TAG, "updateFileGridImgSize path null")
            return
        }
        val params = img.layoutParams
        when {
            //按mime类型决定尺寸
            category == 1610612736 -> {
                // For category 1610612736 the MIME type decides: for example, "video/mp4" or
                // "image/png" gets the video size, while "text/plain" or a null or empty MIME type
                // gets the default icon size.
                val mimeType = FileTypeHelper.getMimeType(filePath)
                if (!TextUtils.isEmpty(mimeType)) {
                    if (mimeType!!.startsWith("video/") || mimeType.startsWith("image/")) {
                        params.height = gridVideoImageSize
                        params.width = gridVideoImageSize
                    } else {
                        params.height = gridDefaultIconSize
                        params.width = gridDefaultIconSize
                    }
                } else {
                    params.height = gridDefaultIconSize
                    params.width = gridDefaultIconSize
                }
            }
            category == 4 || category == 16 -> {
                params.height = gridVideoImageSize
                params.width = gridVideoImageSize
            }
            // Checked before categories 64 and 2, so any of those that isDocumentType accepts
            // takes the document size while document thumbnails are supported.
            FileTypeHelper.isDocumentType(category) && ThumbnailManager.isDocThumbnailSupported(context) -> {
                params.height = gridDocThumbnailSize
                params.width = gridDocThumbnailSize
            }
            category == 64 -> {
                params.height = gridApkImageSize
                params.width = gridApkImageSize
            }
            category == 2 -> {
                params.height = gridDirIconSize
                params.width = gridDirIconSize
            }
            else -> {
                params.height = gridDefaultIconSize
                params.width = gridDefaultIconSize
            }
        }
        FileManagerLog.debugWithTag(
            TAG,
            "updateFileGridImgSize ${file.displayName} ${Size(params.width, params.height)}"
        )
    }

    /**
     * Works like the grid version but uses list sizes. It adds a check on file.category, which is
     * a different property from fileType. Because the MIME branch is tested first, an item with
     * fileType 1610612736 is sized by MIME even when its category is 107.
     */
    @JvmStatic
    fun updateFileListImgSize(context: Context, img: FileThumbView, file: FileItem2) {
        val filePath = file.path
        val category = file.fileType
        if (filePath == null) {
            FileManagerLog.debugWithTag(TAG, "updateFileListImgSize path null")
            return
        }
        val params = img.layoutParams

        when {
            //按mime类型决定尺寸
            category == 1610612736 -> {
                val mimeType = FileTypeHelper.getMimeType(filePath)
                if (!TextUtils.isEmpty(mimeType)) {
                    if (mimeType!!.startsWith("video/") || mimeType.startsWith("image/")) {
                        params.height = listVideoImageSize
                        params.width = listVideoImageSize
                    } else {
                        params.height = listDefaultIconSize
                        params.width = listDefaultIconSize
                    }
                } else {
                    params.height = listDefaultIconSize
                    params.width = listDefaultIconSize
                }
            }

            //category为107时使用主图片宽度
            107 == file.category -> {
                // Any item reaching this branch with category 107 gets mainImageWidth, whatever
                // its fileType.
                params.height = mainImageWidth
                params.width = mainImageWidth
            }
            category == 4 || category == 16 -> {
                params.height = listVideoImageSize
                params.width = listVideoImageSize
            }
            FileTypeHelper.isDocumentType(category) && ThumbnailManager.isDocThumbnailSupported(context) -> {
                params.height = listDocThumbnailSize
                params.width = listDocThumbnailSize
            }

            category == 64 -> {
                params.height = listApkImageSize
                params.width = listApkImageSize
            }
            category == 2 -> {
                params.height = listDirIconSize
                params.width = listDirIconSize
            }

            else -> {
                params.height = listDefaultIconSize
                params.width = listDefaultIconSize
            }
        }
        FileManagerLog.debugWithTag(
            TAG,
            "updateFileListImgSize ${file.displayName} ${Size(params.width, params.height)}"
        )
    }
}
