package app.filelist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A tab pager whose pages are fragments owned by [fragment]'s child fragment manager; only the
 * shown page is resumed. A screen gives its pages either as getCount/getItem or as
 * getItemCount/createFragment.
 */
abstract class BaseFragmentPagerAdapter(fragment: Fragment) :
    FragmentPagerAdapter(fragment.childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    open fun getItemCount(): Int = 0

    open fun createFragment(position: Int): Fragment =
        throw IllegalStateException("no page at $position")

    override fun getCount(): Int = getItemCount()

    override fun getItem(position: Int): Fragment = createFragment(position)
}
