/*
 * Declares the heap-up contract (animation, binding, release) and a factory returning the
 * files-based implementation.
 */
package app.selection.heapup

import androidx.fragment.app.Fragment

interface SelectionHeapUp {
    fun playAnimation(onEnd: () -> Unit)
    fun bind(container: SelectionHeapUpContainer)
    fun release()

    companion object {
        fun create(fragment: Fragment, selectionViewModel: SelectionHeapUpViewModel): SelectionHeapUp {
            return SelectionFilesHeapUpImpl(fragment, selectionViewModel)
        }
    }
}
