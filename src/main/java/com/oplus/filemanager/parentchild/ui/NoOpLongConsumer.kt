/*
 * Accepts a Long and discards it; invoke forwards to empty consume.
 */
package com.oplus.filemanager.parentchild.ui

object NoOpLongConsumer : (Long) -> Unit {
    fun consume(value: Long) {
    }

    override fun invoke(value: Long) {
        consume(value)
    }
}
