// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.recycleview.SelectionPredicates
// (outside code that can't be had): the rule that says which items may change their selection.
package com.oplus.dropdrag.recycleview

object SelectionPredicates {

    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean

        abstract fun canSetStateAtPosition(position: Int, state: Boolean): Boolean

        abstract fun canSelectMultiple(): Boolean
    }

    /** Every item may be selected, several at a time. */
    fun <K> createSelectAnything(): SelectionPredicate<K> = object : SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
        override fun canSetStateAtPosition(position: Int, state: Boolean) = true
        override fun canSelectMultiple() = true
    }
}
