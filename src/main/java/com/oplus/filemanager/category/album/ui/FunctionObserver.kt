/*
 * Wraps a plain function as a LiveData Observer that passes each changed value to it.
 */
package com.oplus.filemanager.category.album.ui

import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver(private val function: (Any) -> Unit) : androidx.lifecycle.Observer<Any>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Equality and hashCode follow the wrapped function, so two wrappers built around one function
     * compare equal.
     */
    override fun equals(other: kotlin.Any?): Boolean {
        return other is androidx.lifecycle.Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any) {
        function.invoke(value)
    }
}
