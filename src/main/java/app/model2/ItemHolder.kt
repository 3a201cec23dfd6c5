/*
 * A mutable holder that pairs an integer count with a growable item list.
 */
package app.model2

class ItemHolder {
    var count: Int = 0
    val items: MutableList<Any> = ArrayList()

    companion object
}
