package renbetec

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.oplus.filemanager.preview.core.PreviewInfoView
import com.oplus.filemanager.preview.widget.PreviewFileInfoSuite
import com.velvatra.common.view.TextViewSnippet

/**
 * The document preview page's views (RenbeTecContainer) as RenbeTecImpl drives them: the info
 * views of [PreviewInfoView], the page's thumbnail and its icon panel.
 */
internal interface RenbeTecContainerManager : PreviewInfoView {
    fun getFileInfoSuite(): PreviewFileInfoSuite

    fun getPreviewImage(): ImageView

    fun getRemoteTimeView(): AppCompatTextView

    fun getRemoteSizeView(): AppCompatTextView

    fun getRemoteTitle(): TextViewSnippet
}
