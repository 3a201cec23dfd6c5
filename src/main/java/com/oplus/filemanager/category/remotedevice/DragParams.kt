/*
 * Holds the settings for starting a drag from a list as read-only values, copied once from a
 * Builder. The Builder takes the list view up front and collects the rest through chained setters.
 * Each other value is null, false or 0 unless its setter is called.
 */
package com.oplus.filemanager.category.remotedevice

import android.content.Context
import android.view.View

/**
 * What a drag of remote files starts with: the list it leaves, the row under the finger and the
 * drag's flags (for example View.DRAG_FLAG_GLOBAL_URI_READ).
 */
class DragParams private constructor(builder: Builder) {
    val listView: View = builder.listView
    val context: Context? = builder.context
    val isSelectMode: Boolean = builder.selectMode
    val dragView: View? = builder.dragView
    val flags: Int = builder.flags
    val requestDragView: Boolean = builder.requestDragView
    val canScrollSelect: Boolean = builder.canScrollSelect
    val isFromMac: Boolean = builder.fromMac

    /**
     * Each setter returns the builder through apply so calls can chain. The properties have
     * private setters, so only these methods change them.
     */
    class Builder(val listView: View) {
        var context: Context? = null
            private set
        var selectMode = false
            private set
        var dragView: View? = null
            private set
        var flags = 0
            private set
        var requestDragView = false
            private set
        var canScrollSelect = false
            private set
        var fromMac = false
            private set

        fun setContext(context: Context) = apply { this.context = context }
        fun setSelectMode(selectMode: Boolean) = apply { this.selectMode = selectMode }
        fun setDragView(view: View) = apply { dragView = view }
        fun setFlags(flags: Int) = apply { this.flags = flags }
        fun setRequestDragView(request: Boolean) = apply { requestDragView = request }
        fun setCanScrollSelect(canScroll: Boolean) = apply { canScrollSelect = canScroll }
        fun setIsFromMac(fromMac: Boolean) = apply { this.fromMac = fromMac }
        /**
         * Ends the chain. Setter calls made afterwards do not change a DragParams already built,
         * because its values were copied into vals.
         */
        fun builder(): DragParams = DragParams(this)
    }
}
