package com.oplus.filemanager.main.adapter

/**
 * What a draggable group of the side list (super apps, shortcut folders) reports: a row's delete
 * button, the new order after a drag, and a click on a row.
 */
abstract class ItemDragCallback<T> {
    abstract fun onDeleteItem(dbId: Long)

    abstract fun onItemDragged(list: List<T>)

    abstract fun onItemClick(position: Int, bean: T)
}
