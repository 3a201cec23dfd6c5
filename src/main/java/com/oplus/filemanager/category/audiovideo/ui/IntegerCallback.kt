/*
 * Passes each list-type value, together with the view model, to switchListModelOf on the fragment.
 * A null value throws at the !! unwrap instead of being skipped.
 */
package com.oplus.filemanager.category.audiovideo.ui

class IntegerCallback(
    private val fragment: CategoryAudioFragment,
    private val viewModel: CategoryAudioViewModel
) : (Int?) -> Unit {
    fun onIntegerChanged(listType: Int?) {
        CategoryAudioFragment.switchListModelOf(fragment, viewModel, listType!!)
    }

    override fun invoke(listType: Int?) {
        onIntegerChanged(listType)
    }
}
