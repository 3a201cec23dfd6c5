/*
 * Function object taking a String; invoke and consume have no effect.
 */
package com.oplus.filemanager.parentchild.ui

object NoOpStringConsumerAlt : (String) -> Unit {
    fun consume(it: String) {
    }

    override fun invoke(value: String) {
        consume(value)
    }
}
