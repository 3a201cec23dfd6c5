package com.velvatra.common.interfaces

/**
 * The host activity of the two-pane pages: a page asks it to open the next page for a request,
 * such as the folder picker for new shortcut folders (request 77), whose result comes back
 * through MainCombineFragment.fromSelectPathResult.
 */
interface TransformNextFragmentListener {
    fun transformToNextFragment(requestCode: Int)
}
