/*
 * Wraps a function taking a nullable value as a LiveData Observer whose equality and hash follow
 * the wrapped function, so wrappers built around the same function object compare as equal.
 */
package com.velvatra.superapp.ui.superapp

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T?>, FunctionAdapter {
    override fun getFunctionDelegate() = function
    override fun onChanged(value: T?) = function(value)
    override fun equals(other: Any?) = other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    override fun hashCode() = functionDelegate.hashCode()
}
