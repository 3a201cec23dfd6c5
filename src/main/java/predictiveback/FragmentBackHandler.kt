package predictiveback

import androidx.fragment.app.Fragment

/**
 * Takes the back gesture for [fragment] while it has a page of its own to go back to.
 */
abstract class FragmentBackHandler(private val fragment: Fragment) : BackHandler {
    abstract fun hasNext(fragment: Fragment): Boolean

    override fun shouldIntercept(): Boolean = hasNext(fragment)
}
