/*
 * Loads super-app items, assigns their ids and applies the super-app order, then posts the list
 * with postValue, which can be called from background threads.
 */
package com.oplus.filemanager.main.ui.category

import com.velvatra.common.MyApplication
import com.oplus.filemanager.main.ui.usecase.GetSuperAppItemsUseCase

internal suspend fun MainCategoryViewModel.loadSuperAppItemsInto() {
    val superAppItems =
        GetSuperAppItemsUseCase(MyApplication.getAppContext()).loadSuperAppItems().toMutableList()
    assignItemIds(superAppItems)
    applySuperAppOrder(superAppItems)
    superAppLiveData.postValue(superAppItems)
}
