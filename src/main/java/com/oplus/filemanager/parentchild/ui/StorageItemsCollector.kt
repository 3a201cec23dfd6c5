/*
 * Flow collector that logs each CategoryUiState and forwards its items to the fragment as a new
 * CopyOnWriteArrayList. States whose items are null are skipped.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.utils.FileManagerLog
import com.oplus.filemanager.main.ui.uistate.CategoryUiState
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CopyOnWriteArrayList

// com.oplus.filemanager.parentchild.ui

public class StorageItemsCollector : FlowCollector<CategoryUiState> {
    public val fragment: MainParentFragment

    public constructor(fragment: MainParentFragment) {
        this.fragment = fragment
    }

    override suspend fun emit(value: CategoryUiState) {
        FileManagerLog.debugWithTag(
            "MainParentFragment",
            "startObserve storageItems ${value.items}"
        )
        val list = value.items
        if (list != null) {
            // The copy gives the fragment its own list, so later changes to the state's list do
            // not reach it.
            fragment.updateUiState(CopyOnWriteArrayList(list))
        }
    }
}
