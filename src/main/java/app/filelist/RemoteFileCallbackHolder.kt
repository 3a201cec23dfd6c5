package app.filelist

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter base that holds the keys of the checked rows. Each adapter says how an item maps to its
 * key and how it runs a change against the list.
 */
abstract class RemoteFileCallbackHolder : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val mCheckStates: HashSet<Int> = HashSet()

    abstract fun getItemKey(item: Any, position: Int): Int?

    abstract fun checkComputingAndExecute(method: () -> Unit)
}
