/*
 * Adapts a lambda to a lifecycle Observer. Equality and hash code follow the wrapped lambda, so
 * two wrappers around the same function instance compare equal and hash alike.
 */
package com.oplus.filemanager.category.audiovideo.ui

import androidx.lifecycle.Observer

class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    fun getFunction(): Function<*> {
        return this.function
    }

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionObserver && getFunction() == other.getFunction()
    }

    override fun hashCode(): Int {
        return getFunction().hashCode()
    }

    override fun onChanged(value: Any?) {
        this.function.invoke(value)
    }
}
