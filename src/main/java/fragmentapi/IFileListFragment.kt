package fragmentapi

import app.filelist.FileItem2

/**
 * A file-list page as its host (the list activity or the combined parent page) drives it, beyond
 * the preview view's members: child display, path, side category, scan mode and the side
 * navigation animation.
 */
interface IFileListFragment {
    fun updateCurrentPath(path: String, type: Int)

    fun setIsChildDisplay(isChildDisplay: Boolean)

    fun backToTop()

    fun getCurrentSideCategoryType(): Int

    /** Asks for the installed-apps permission; pages that need it add their own request. */
    fun getInstallPermission() {}

    fun exitSelectionMode()

    /** Returns the error text for [newName], or "" when the name may be used for [file]. */
    fun checkNewName(newName: String, file: FileItem2): String

    fun onLabelRenamed(newName: String, labelId: Long)

    fun onClickDir(path: String)

    fun getCurrentPath(): String

    fun updateNavigationToolPanel()

    /** Returns true when the page handled the side navigation opening or closing. */
    fun onSideNavigationAnimation(isOpen: Boolean): Boolean

    fun getScanMode(): Int
}
