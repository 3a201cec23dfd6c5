/*
 * Wraps a container view group: the heap-up view, the count text, the stat text and the loading
 * layout are each looked up by id once, at construction. showAsLoading switches between a loading
 * state and a content state. It acts only when the loading layout's current visibility shows that
 * the state really changes. It also sets loadingStartTime when loading begins and clears it when
 * loading ends.
 */
package app.selection.heapup

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.velvatra.common.utils.LogUtils
import com.oplus.filemanager.preview.factory.R
import com.oplus.filemanager.preview.widget.SelectionHeapUpView

class SelectionHeapUpContainerImpl(
    val containerRoot: ViewGroup
) : SelectionHeapUpContainer {

    override val heapUpView = containerRoot.findViewById<SelectionHeapUpView>(
        R.id.selection_files_heap_up
    )

    override val countView = containerRoot.findViewById<AppCompatTextView>(
        R.id.selection_files_count
    )

    override val statInfoView = containerRoot.findViewById<AppCompatTextView>(
        R.id.selection_files_stat_info
    )

    private val loadingLayout = containerRoot.findViewById<View>(
        R.id.loading_layout
    )

    /**
     * Holds SystemClock.uptimeMillis() from when loading was shown, and null while content is
     * shown.
     */
    override var loadingStartTime: Long? = null

    override fun showAsLoading(loading: Boolean) {
        // The visibility guards make repeated calls with the same flag no-ops, so loadingStartTime
        // is not reset by a second true.
        if (loading && loadingLayout.visibility != View.VISIBLE) {
            LogUtils.debugWithTag(TAG, "showAsLoading: true")
            loadingLayout.visibility = View.VISIBLE
            // INVISIBLE keeps the content's layout space while the loading layout covers it.
            heapUpView.visibility = View.INVISIBLE
            countView.visibility = View.INVISIBLE
            statInfoView.visibility = View.INVISIBLE
            loadingStartTime = SystemClock.uptimeMillis()
        } else if (!loading && loadingLayout.visibility == View.VISIBLE) {
            LogUtils.debugWithTag(TAG, "showAsLoading: false")
            // GONE removes the loading layout from layout entirely once content returns.
            loadingLayout.visibility = View.GONE
            heapUpView.visibility = View.VISIBLE
            countView.visibility = View.VISIBLE
            statInfoView.visibility = View.VISIBLE
            loadingStartTime = null
        }
    }

    companion object {
        private const val TAG = "SelectionHeapUpContainerImpl"
    }
}
