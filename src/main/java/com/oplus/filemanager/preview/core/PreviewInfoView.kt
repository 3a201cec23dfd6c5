package com.oplus.filemanager.preview.core

import androidx.appcompat.widget.AppCompatTextView
import com.velvatra.common.MyApplication
import com.velvatra.common.utils.CommonUtils
import com.velvatra.common.view.TextViewSnippet
import app.filelist.FileItem2
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite

/**
 * 预览信息呈现控件统一接口。
 *
 * 配置变更经 [PreviewDataSink] 下发，默认不做处理；
 * 文件信息经 [bindFile] 写入文件名/日期/大小控件。
 */
interface PreviewInfoView : PreviewDataSink {

    /**
     * 切换 loading 占位显示状态。
     */
    fun setLoading(isPlaceholder: Boolean)

    /** loading 状态。 */
    val loadingState: PreviewFileInfoSuite

    /** 时间戳，可能为 null。 */
    val timestamp: Long?

    /** 配置变更默认不做处理。 */
    override fun setItems(configList: Collection<*>) {
        // No-op by default
    }

    /** 文件名展示控件。 */
    val nameView: TextViewSnippet?

    /** 清空文件信息展示。 */
    fun clearInfo()

    /** 文件修改时间展示控件。 */
    val dateView: AppCompatTextView?

    /** 用 [fileBean] 绑定文件信息展示（文件名/修改时间/大小），为 null 时不处理。 */
    fun bindFile(fileBean: FileItem2?) {
        // A null fileBean leaves the previous texts in place. Use clearInfo to empty them.
        fileBean?.apply {
            nameView?.text = name
            // Formatted with the application context, not the view's context.
            dateView?.text = CommonUtils.formatDateTimeShort(
                MyApplication.context, modifiedTime)
            sizeView?.text = CommonUtils.formatFileSize(size)
        }
    }

    /** 文件大小展示控件。 */
    val sizeView: AppCompatTextView?
}
