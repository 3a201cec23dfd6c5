// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.dragdrop.DragScannerListener
// (outside code that can't be had): told on the main thread when a drag scan has finished.
package com.oplus.dropdrag.dragdrop

interface DragScannerListener {
    fun onDragScanFinished(result: DragScanResult?)
}
