// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.OnDragStartListener
// (outside code that can't be had): a long press on a selected item starts dragging the selection.
package com.oplus.dropdrag

import android.view.MotionEvent

interface OnDragStartListener {
    fun onDragStart(e: MotionEvent): Boolean
}
