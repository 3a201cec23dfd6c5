/*
 * Stateless singleton function that yields false each time it is called.
 */
package com.oplus.filemanager.parentchild.ui

object DefaultFalseProviderAlt: () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
