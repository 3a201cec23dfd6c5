/*
 * Accepts a String and discards it; invoke forwards to empty consume.
 */
package com.oplus.filemanager.parentchild.ui

object NoOpStringConsumer : (String) -> Unit {
    fun consume(it: String) {
    }

    override fun invoke(value: String) {
        consume(value)
    }
}
