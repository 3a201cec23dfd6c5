package app.selection.heapup

import androidx.appcompat.widget.AppCompatTextView
import com.oplus.filemanager.preview.widget.SelectionHeapUpView

/**
 * The views of the selection heap-up page (SelectionHeapUpContainerImpl): the pile of thumbnails,
 * the count and the size/type line, and the loading state the presenter switches.
 */
interface SelectionHeapUpContainer {
    val heapUpView: SelectionHeapUpView
    val countView: AppCompatTextView
    val statInfoView: AppCompatTextView

    /** The uptime when the loading layout was shown; null while it isn't. */
    val loadingStartTime: Long?

    fun showAsLoading(loading: Boolean)
}
