package navigationview

import com.google.android.material.navigation.NavigationBarView

/**
 * Callbacks of the bottom navigation bar. A screen hands the item the bar reports on to the
 * fragment that acts on it.
 */
interface NavigationViewListener {
    interface ItemSelectedListener : NavigationBarView.OnItemSelectedListener
}
