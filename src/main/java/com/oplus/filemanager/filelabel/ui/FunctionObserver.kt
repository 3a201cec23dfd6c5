/*
 * Adapts a one-argument Kotlin function into a LiveData Observer and passes each changed value to
 * that function.
 */
package com.oplus.filemanager.filelabel.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
  override fun getFunctionDelegate(): Function<*> = function

  /**
   * Equality and hashCode depend only on the wrapped function, so two wrappers around the same
   * function count as the same observer.
   */
  override fun equals(other: Any?): Boolean =
      if (other is Observer<*> && other is FunctionAdapter) functionDelegate == other.functionDelegate else false

  override fun hashCode(): Int = functionDelegate.hashCode()

  override fun onChanged(it: Any?) {
    function.invoke(it)
  }
}
