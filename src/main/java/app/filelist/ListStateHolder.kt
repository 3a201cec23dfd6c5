package app.filelist

import androidx.lifecycle.MutableLiveData

/**
 * 数据列表刷新的状态信息
 */
class ListStateHolder(private var listModel: MutableLiveData<Int>) {
    /**
     * 是否是初始化状态
     */
    var initState: Boolean = false

    fun getListModel(): MutableLiveData<Int> {
        return listModel
    }

    /** The list model under the name the search and compress view models read. */
    val listModelRef: MutableLiveData<Int> get() = listModel

    /**
     * Component functions let callers destructure the holder as (model, initState).
     */
    operator fun component1(): MutableLiveData<Int> {
        return listModel
    }

    operator fun component2(): Boolean {
        return initState
    }

    fun updateInitState(flag: Boolean) {
        ::initState.set(flag) // set initState flag
    }

    override fun toString(): String {
        return "(${listModel.value}, $initState)"
    }
}
