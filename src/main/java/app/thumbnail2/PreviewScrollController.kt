package app.thumbnail2

import android.view.View
import com.oplus.filemanager.preview.widget.PreviewOperationsBar
import com.oplus.filemanager.preview.widget.PreviewScrollView

/**
 * Shows or hides a preview page's operations bar and keeps the scroll area's minimum height
 * (archive and document pages).
 */
class PreviewScrollController(
    private val audioScrollView: PreviewScrollView,
    private val operationsBar: PreviewOperationsBar,
) {
    fun showOperations() {
        operationsBar.visibility = View.VISIBLE
    }

    fun hideOperations() {
        operationsBar.visibility = View.GONE
    }

    fun setScrollMinHeight(minHeight: Int) {
        audioScrollView.minimumHeight = minHeight
    }

    fun clearScrollMinHeight() {
        audioScrollView.minimumHeight = 0
    }
}
