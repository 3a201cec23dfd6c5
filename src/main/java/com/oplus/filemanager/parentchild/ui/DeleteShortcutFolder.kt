/*
 * Removes one shortcut folder by id through a ShortcutFolderApi resolved from Koin, logs the
 * outcome, then hands that outcome to an optional callback.
 */
package com.oplus.filemanager.parentchild.ui

import com.velvatra.common.utils.InjectorUtils
import com.velvatra.common.utils.LogUtils
import java.util.function.Consumer
import org.koin.mp.KoinPlatformTools

// Deletes the shortcut folder; reports false when the api cannot be resolved
internal suspend fun deleteShortcutFolder(
    id: Long,
    callback: Consumer<Boolean>?
) {
    // A failed lookup leaves null, which compares unequal to true, so result is false; otherwise
    // run returns true after deleteShortcuts.
    val result = runCatching {
        lazy(KoinPlatformTools.defaultLazyMode(), DeleteShortcutFolderApiProvider(InjectorUtils, null, null)).value
    }
        .onFailure { LogUtils.error("Injector", "inject has error:" + it.message) }
        .getOrNull()
        ?.run { deleteShortcuts(mutableListOf(id)); true } == true
    LogUtils.debug(
        "MainCombineFragment",
        "showDeleteShortcutFolderDialog delete $id result:$result"
    )
    callback?.accept(result)
}
