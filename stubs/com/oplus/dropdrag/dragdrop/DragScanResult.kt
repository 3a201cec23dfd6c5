// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.dragdrop.DragScanResult
// (outside code that can't be had): what a drag scan found: a status, the clip to drag and its item count.
package com.oplus.dropdrag.dragdrop

import android.content.ClipData
import android.view.View

class DragScanResult(
    val statusCode: Int,
    val clipData: ClipData?,
    val shadowBuilder: View.DragShadowBuilder?,
    val localState: Any?,
    val itemCount: Int?,
    val dragFlags: Int?
)
