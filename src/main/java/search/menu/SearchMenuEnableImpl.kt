/*
 * Decides whether each bottom navigation menu action is enabled for the current search selection.
 * Every isMenuEnable call fetches the selection again through the getSelectItems lambda, routes it
 * by menu id to one of the check methods, and logs the branch's inputs and result. Delete and cut
 * also need either Android data access support or a selection with no path under Android data.
 */
package search.menu

import com.velvatra.common.controller.navigation.NavigationType
import com.velvatra.common.ViewIdResIds
import com.velvatra.common.utils.AndroidDataHelper
import com.velvatra.common.utils.StorageUtils
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.FeatureFlags
import app.filelist.FileItem
import app.filelist.CursorFileItem
import navigation.MenuEnable

/**
 * getSelectItems is a public mutable field, so its owner can swap the selection source; it may
 * return null, which every check treats like an empty selection.
 */
class SearchMenuEnableImpl(@JvmField var getSelectItems: () -> List<FileItem>?) : MenuEnable {
    override fun isMenuEnable(navigationType: NavigationType, menuId: Int): Boolean {
        val selectItem: List<FileItem>? = getSelectItems()
        // Computed once for all menu ids, although only the delete and cut branches read it.
        val androidData = AndroidDataHelper.containsAndroidDataPath(selectItem)
        val result = when (menuId) {
            // Label uses the stricter check, which also rejects selections holding dynamic beans
            // once the feature flags are ready.
            ViewIdResIds.navigation_label -> isLabelMenuEnabledWithMix(selectItem)
            ViewIdResIds.navigation_delete -> {
                isLabelMenuEnabled(selectItem) &&
                        (AndroidDataHelper.supportAccessFlag || !androidData)
            }
            // On the drive navigation type, rename and download need exactly one item: two
            // selected items give false there, but elsewhere they go through isOtherMenuEnabled.
            ViewIdResIds.navigation_rename, ViewIdResIds.navigation_download
            -> if (navigationType == NavigationType.FILE_DRIVE) {
                isSingleItemSelected(selectItem)
            } else {
                isOtherMenuEnabled(selectItem)
            }
            // Cut tests emptiness directly instead of through isLabelMenuEnabled, so no extra log
            // line is written for it.
            ViewIdResIds.navigation_cut -> selectItem.isNullOrEmpty().not() &&
                    (AndroidDataHelper.supportAccessFlag || !androidData)
            else -> isOtherMenuEnabled(selectItem)
        }
        FileManagerLog.debugWithTag(
            "SearchMenuEnableImpl",
            "isMenuEnable navigationType $navigationType, menuId $menuId, " +
                    "selectItem.size ${selectItem?.size}, result $result"
        )
        return result
    }

    /**
     * Returns true for any non-null, non-empty list; the delete branch uses it.
     */
    fun isLabelMenuEnabled(selectItem: List<FileItem>?): Boolean {
        val isEmpty = selectItem.isNullOrEmpty()
        FileManagerLog.debugWithTag(
            "SearchMenuEnableImpl",
            "isLabelMenuEnable ${isEmpty.not()}"
        )
        return isEmpty.not()
    }

    /**
     * A null list gives false, because null compared with 1 is false.
     */
    fun isSingleItemSelected(selectItem: List<FileItem>?) = selectItem?.size == 1

    fun isLabelMenuEnabledWithMix(selectItem: List<FileItem>?): Boolean {
        val isEmpty = selectItem.isNullOrEmpty()
        val mixSelected = isMixSelectItem(selectItem)
        // The flag is checked first, so StorageUtils.hasDynamicBeans is not called while the flags
        // are not ready.
        val containsDynamicBeans = FeatureFlags.isReady() && StorageUtils.hasDynamicBeans(selectItem)
        // result gathers the reasons to disable, and its negation is returned; the log prints the
        // negated value, so it matches the return.
        val result = isEmpty || mixSelected || containsDynamicBeans
        FileManagerLog.debugWithTag(
            "SearchMenuEnableImpl",
            "isLabelMenuEnable $isEmpty, mixSelected $mixSelected, " +
                    "containsDynamicBeans $containsDynamicBeans" +
                    " result ${result.not()}"
        )
        return result.not()
    }

    fun isMixSelectItem(inputItem: List<FileItem>?): Boolean {
        if (inputItem == null) {
            FileManagerLog.info("SearchMenuEnableImpl", "isMixSelectItem inputItem null ,return false")
            return false
        }
        var item: FileItem
        for (i in 0 until inputItem.size) {
            item = inputItem[i]
            // The type check result is not used, so a mixed selection is never reported
            val isCursorItem = item is CursorFileItem
        }
        return false
    }

    fun isOtherMenuEnabled(selectItem: List<FileItem>?): Boolean {
        val isEmpty = selectItem.isNullOrEmpty()
        val mixSelected = isMixSelectItem(selectItem)
        // Same pattern as the label check without the dynamic-bean test: enabled only when the
        // list is non-empty and not reported as mixed.
        val result = isEmpty || mixSelected
        FileManagerLog.debugWithTag(
            "SearchMenuEnableImpl",
            "isOtherMenuEnable isEmpty $isEmpty, mixSelected $mixSelected, result ${result.not()}"
        )
        return result.not()
    }

    companion object
}
