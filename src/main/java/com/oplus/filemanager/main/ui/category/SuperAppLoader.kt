/*
 * Runs loadSuperAppItemsInto on the given dispatcher and suspends until it finishes.
 */
package com.oplus.filemanager.main.ui.category

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * 在指定调度器上加载超级应用条目
 */
internal suspend fun MainCategoryViewModel.superAppLoader(dispatcherIo: CoroutineDispatcher) {
    withContext(dispatcherIo) {
        loadSuperAppItemsInto()
    }
}
