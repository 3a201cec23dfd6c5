/*
 * Shared function object whose every invocation returns false, with no state.
 */
package com.oplus.filemanager.parentchild.ui

object DefaultFalseProvider: () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
