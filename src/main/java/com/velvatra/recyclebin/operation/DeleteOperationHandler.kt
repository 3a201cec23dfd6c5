/*
 * Routes handler messages, with their activity, to DeleteOperation.updateProgress. The operation
 * is held weakly, so once it is collected the messages are dropped rather than keeping it alive.
 */
package com.velvatra.recyclebin.operation

import android.app.Activity
import android.os.Message
import com.velvatra.common.utils.StaticHandler
import java.lang.ref.WeakReference

class DeleteOperationHandler(activity: Activity, operation: DeleteOperation) :
    StaticHandler(activity) {

  private val operationRef: WeakReference<DeleteOperation> = WeakReference(operation)

  override fun onMessage(msg: Message, context: Any) {
    dispatchMessage(msg, context as Activity)
  }

  fun dispatchMessage(msg: Message, activity: Activity) {
    val operation = operationRef.get()
    operation?.updateProgress(msg, activity)
  }

}
