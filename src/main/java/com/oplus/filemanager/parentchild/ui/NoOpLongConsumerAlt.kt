/*
 * Function object taking a Long; both invoke and consume do nothing.
 */
package com.oplus.filemanager.parentchild.ui

object NoOpLongConsumerAlt : (Long) -> Unit {
    fun consume(it: Long) {
    }

    override fun invoke(value: Long) {
        consume(value)
    }
}
