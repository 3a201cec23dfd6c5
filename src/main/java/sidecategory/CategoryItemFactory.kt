package sidecategory

import category.MainCategoryItem
import com.velvatra.common.MyApplication
import com.velvatra.common.R

/**
 * The fixed entries that close the label list and the shortcut-folder list of the category
 * panels: tapping one adds a label or a shortcut folder. They carry no path, so the folder loader
 * never drops them as missing.
 */
object CategoryItemFactory {
    /** The side panel opens the label-create panel on this type. */
    const val TYPE_ADD_LABEL = 1017
    /** The side panel opens the add-shortcut-folder panel on this type. */
    const val TYPE_ADD_SHORTCUT_FOLDER = 1016

    fun createAddLabelItem(): MainCategoryItem =
        MainCategoryItem().apply {
            itemType = TYPE_ADD_LABEL
            categoryType = TYPE_ADD_LABEL
            name = MyApplication.getAppContext().getString(R.string.create_label)
        }

    fun createAddShortcutFolderItem(): MainCategoryItem =
        MainCategoryItem().apply {
            itemType = TYPE_ADD_SHORTCUT_FOLDER
            categoryType = TYPE_ADD_SHORTCUT_FOLDER
            name = MyApplication.getAppContext().getString(R.string.string_add_fast_folder)
        }
}
