package apkpreview

import android.content.Context
import app.filelist.FileItem2
import app.thumbnail2.FileTypeChecker
import com.velvatra.common.StringRes
import defaultpreview.UnknownPreviewFragment

/**
 * The preview pane's page for an APK file (PreviewProviderImpl, type 5): its icon, name, date and
 * size, with Install as the bar's open action.
 */
class ApkPreviewFragment : UnknownPreviewFragment() {

    override val logTag: String get() = TAG

    override val openMenuResId: Int get() = StringRes.install_string

    override fun canPreview(context: Context, fileBean: FileItem2): Boolean =
        FileTypeChecker(context).isApkFile(fileBean, TAG)

    companion object {
        private const val TAG = "ApkPreviewFragment"
    }
}
