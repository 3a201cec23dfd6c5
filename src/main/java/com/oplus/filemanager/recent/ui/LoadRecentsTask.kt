/*
 * Runs processRecentItems on the given dispatcher and suspends the caller until the recent groups
 * have been processed and posted to the view model.
 */
package com.oplus.filemanager.recent.ui

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import model.RecentFileGroup

suspend fun loadRecentsTask(dispatcher: CoroutineDispatcher, recentList: List<RecentFileGroup>?, viewModel: MainRecentViewModel) {
    withContext(dispatcher) {
        processRecentItems(recentList, viewModel)
    }
}
