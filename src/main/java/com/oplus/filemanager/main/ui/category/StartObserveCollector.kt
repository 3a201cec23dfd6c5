package com.oplus.filemanager.main.ui.category

import com.velvatra.common.utils.FileManagerLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the category UI state and submits its items while the fragment is attached.
 */
internal suspend fun MainCategoryFragment.collectCategoryUiState() {
    FileManagerLog.i("MainCategoryFragment", "launchAndRepeatWithViewLifecycle callback")
    // With a null viewModel nothing is collected and the function returns at once.
    viewModel?.categoryUiStateFlow?.collect { categoryUiState ->
        val items = categoryUiState.items
        if (items != null) {
            // The copy keeps the submitted list apart from the state's own list; null items submit
            // nothing.
            val list = CopyOnWriteArrayList(items)
            setupCopyOnWriteArrayList(list)
            // States arriving while the fragment is detached are dropped.
            if (activity != null) {
                categoryState.submitList(list)
            }
        }
    }
}
