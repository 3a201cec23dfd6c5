/*
 * Shows a checkable popup list for choosing a document type and converts stored type indexes into
 * display titles. The options come from the dfm_doc_type string array. The selected index is read
 * from and written to SortPrefs under the default category key. One popup window is kept in this
 * object and reused across calls until release dismisses it and clears it.
 */
package app.filemanager.typesort

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import com.velvatra.common.ArrayRes
import com.velvatra.common.DimenRes
import com.velvatra.common.StringRes
import com.velvatra.common.utils.LogUtils
import com.coui.appcompat.poplist.COUIPopupListWindow as MenuPopup
import com.coui.appcompat.poplist.PopupListItem as MenuItem2
import sort.SortPrefs
import sort.SortRecordModeFactory

object TypeSortPopupFactory {
    private const val TAG = "TypeSortPopupFactory"
    /**
     * This field outlives each show call and keeps the context it was created with until release
     * sets it to null.
     */
    private var popupWindow: MenuPopup? = null

    interface TypeSortListener : PopupWindow.OnDismissListener {
        fun onTypeSelected(position: Int, title: String)
    }

    @JvmStatic
    fun getDefaultSortTitle(context: Context): String {
        // Reads the stored index for the default category, so the title matches what
        // showTypeSortPopup will mark as checked.
        val defaultIndex = SortPrefs.getDocMode(SortRecordModeFactory.defaultCategoryKey)
        return getSelectSortTitle(context, defaultIndex)
    }

    @JvmStatic
    fun getSelectSortTitle(context: Context, index: Int): String {
        val options = context.resources.getStringArray(ArrayRes.dfm_doc_type)
        val list = options.toList()
        // Index 0 shows the filtrate label instead of the array's first entry. An index outside
        // the array is logged and gives an empty title; for example, index 7 with 5 options gives
        // "".
        if (index == 0) {
            return context.resources.getString(StringRes.filtrate)
        } else if (index >= 0 && index < list.size) {
            return list[index]
        } else {
            LogUtils.w(TAG, "getSelectSortTitle index：$index invalidate, size:${list.size}")
            return ""
        }
    }

    @JvmStatic
    fun release() {
        LogUtils.d(TAG, "release")
        popupWindow?.let {
            if (it.isShowing) {
                popupWindow?.dismiss()
            }
        }
        popupWindow = null
    }

    @JvmStatic
    fun showPopup(
        context: Context,
        anchor: View?,
        items: List<String>,
        selectedIndex: Int,
        itemClickListener: AdapterView.OnItemClickListener,
        onDismissListener: PopupWindow.OnDismissListener
    ) {
        val popupItems = mutableListOf<MenuItem2>()
        // A single builder is shared by all items, and reset is called before each item so
        // settings from the previous item don't carry over.
        val builder = MenuItem2.Builder()
        items.forEachIndexed { index, item ->
            val menuItem = builder.reset()
                .setTitle(item)
                .setChecked(index == selectedIndex)
                .setEnabled(true)
                .build()
            popupItems.add(menuItem)
        }
        // The window is created, and given its width and listeners, only when none exists; later
        // calls only replace the items and show it again.
        if (popupWindow == null) {
            popupWindow = MenuPopup(context).apply {
                this.setContentWidth(context.resources.getDimensionPixelSize(DimenRes.dimen_156dp))
                setDismissTouchOutside(true)
                setOnDismissListener(onDismissListener)
                // The popup is closed before the click is passed on.
                setOnItemClickListener { parent, view, position, id ->
                    this.dismiss()
                    itemClickListener.onItemClick(parent, view, position, id)
                }
            }
        }
        popupWindow?.apply {
            // The item list is replaced on every call, so the checked mark follows the
            // selectedIndex of the current call.
            setItemList(popupItems)
            show(anchor)
        }
    }

    @JvmStatic
    fun showTypeSortPopup(
        context: Context,
        anchor: View?,
        itemClickListener: TypeSortListener
    ) {
        val options = context.resources.getStringArray(ArrayRes.dfm_doc_type)
        val list = options.toList()
        val dfmKey = SortRecordModeFactory.defaultCategoryKey
        // The clicked position is saved to SortPrefs before onTypeSelected runs, so a listener
        // that reads getDocMode sees the new choice.
        showPopup(
            context = context,
            anchor = anchor,
            items = list,
            selectedIndex = SortPrefs.getDocMode(dfmKey),
            itemClickListener = { _, _, position, _ ->
                SortPrefs.setDocMode(dfmKey, position)
                itemClickListener.onTypeSelected(position, getSelectSortTitle(context, position))
            },
            onDismissListener = {
                itemClickListener.onDismiss()
            }
        )
    }
}
