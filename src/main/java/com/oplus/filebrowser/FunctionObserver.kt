/*
 * Adapts a plain Kotlin function into a LiveData Observer by forwarding every emitted value.
 */
package com.oplus.filebrowser

import androidx.lifecycle.Observer

internal class FunctionObserver(private val function: Function1<Any?, Unit>) : Observer<Any?> {
    override fun onChanged(it: Any?) {
        function.invoke(it)
    }
}
