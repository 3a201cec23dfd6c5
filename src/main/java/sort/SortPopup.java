/*
 * Shows a popup list of sort options for one file category and keeps the chosen option and
 * direction in step with stored preferences. The two-argument constructor runs initData first,
 * which fills categoryMode, sortMode, recordSortMode, descending and selectedItem from preferences
 * and bundle overrides, and only then runs setupPopup, because building the rows needs the names
 * and the selection. A row tap goes through onItemSelected, which updates the selection, saves it,
 * notifies the SortChangeListener and sends a statistics event, and then updateItemStates
 * refreshes the check marks and direction icons. The one-argument constructor creates no popup, so
 * show only logs.
 */
package sort;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.velvatra.common.DrawableResIds;
import com.velvatra.common.MyApplication;
import com.velvatra.common.sort.SortMode;
import com.velvatra.common.utils.CommonUtils;
import com.velvatra.common.utils.LogUtils;
import com.velvatra.common.utils.PreferenceUtils;
import com.velvatra.common.utils.StatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.coui.appcompat.poplist.PopupListItem;
import com.coui.appcompat.poplist.COUIPopupListWindow;

public class SortPopup {
    public COUIPopupListWindow popupWindow;
    public SortChangeListener dismissListener;
    public SortMode sortMode;
    public String categoryMode;

    /**
     * Margin placed on the popup's end side when it is shown. It stays 0 without a bundle, and a
     * bundle that lacks default_set gives DEFAULT_SET.
     */
    public int defaultSet = 0;
    public int recordSortMode;

    public int selectedItem;
    public boolean descending = true;

    public Context context;
    /**
     * Public and non-final, so other code can change the fallback margin that later initData calls
     * use.
     */
    public static int DEFAULT_SET = 720;

    public SortPopup(Context context, Bundle bundle) {
        this.context = context;
        initData(bundle);
        setupPopup();
    }

    public SortPopup(Context context) {
        this.context = context;
    }

    public void show(View view) {
        if (this.popupWindow == null) {
            LogUtils.debugWithTag("SortPopup", "showPopUp is null");
            return;
        }

        COUIPopupListWindow sortPopup = this.popupWindow;
        // Calling show while the popup is open closes it, so a single trigger acts as a toggle.
        if (sortPopup.isShowing() == false) {
            // In right-to-left layouts the margin goes on the left, otherwise on the right, which
            // keeps it on the same logical side.
            if (CommonUtils.isRtl()) {
                sortPopup.setMargins(defaultSet, 0, 0, 0);
            } else {
                sortPopup.setMargins(0, 0, defaultSet, 0);
            }
            sortPopup.show(view);
        } else {
            sortPopup.dismiss();
        }
    }

    public void dismiss() {
        if (this.popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }



    public int getSelectedItem() {
        return selectedItem;
    }

    public boolean isDescending() {
        return descending;
    }

    public final int getOrderIcon(int pos) {
        int defaultIcon = DrawableResIds.ic_order_default;
        // Only the selected row carries a direction icon. For example, selectedItem 1 with
        // descending false gives row 1 the ascending icon and every other row the default one.
        if (pos == selectedItem) {
            return descending ? DrawableResIds.ic_order_desc : DrawableResIds.ic_order_asc;
        }
        return defaultIcon;
    }

    public final String[] getItemNames() {
        return this.context.getResources().getStringArray(sortMode.getDisplayId());
    }

    public void initData(Bundle mBundle) {
        if (mBundle != null) {
            // Without a bundle, categoryMode stays null and defaultSet stays 0, and the preference
            // reads below receive null as the category.
            defaultSet = mBundle.getInt("default_set", DEFAULT_SET);
            categoryMode = mBundle.getString("record_mode", SortRecordModeFactory.INSTANCE.getCategoryKey(3));
        }
        recordSortMode = SortPrefs.getRecordSortMode(context, categoryMode);
        descending = SortPrefs.isOrderEnabled(categoryMode);
        // Temporary values from the bundle override the stored ones, with -1 meaning absent. A
        // TEMP_SORT_DESC of 0 means descending, and any other value, such as 1, means ascending.
        if (mBundle != null) {
            int tempSortType = mBundle.getInt("TEMP_SORT_TYPE", -1);
            int tempSortDesc = mBundle.getInt("TEMP_SORT_DESC", -1);
            if (tempSortDesc != -1) {
                descending = (tempSortDesc == 0);
            }
            if (tempSortType != -1) {
                recordSortMode = tempSortType;
            }
        }
        sortMode = parseSortMode(categoryMode);
        selectedItem = resolveItemIndex(sortMode, mBundle, recordSortMode);

        // In the two-argument constructor the popup does not exist yet at this point, so this call
        // does nothing; the rows get their state in buildItems instead.
        updateItemStates(selectedItem);
        LogUtils.debugWithTag("SortPopup", "initData categoryMode:" + categoryMode + " recordSortMode:"
                + recordSortMode + " desc:" + descending + " mDefaultItem:"
                + selectedItem + " sortMode:" + sortMode);
    }

    /**
     * 本地文档且临时排序类型为 10 时，强制选中该项并降序
     */
    public final int resolveItemIndex(SortMode strategy, Bundle bundle, int recordMode) {
        // For local documents, a temporary type of 10 also forces descending, overriding any
        // TEMP_SORT_DESC value read earlier.
        if (strategy == SortMode.LOCAL_DOCS && bundle != null && bundle.getInt("TEMP_SORT_TYPE", -1) == 10) {
            descending = true;
            return strategy.indexOf(10);
        }
        return strategy.indexOf(recordMode);
    }
    /**
     * 基于PopupWindow实现
     */
    public final void setupPopup() {
        List<PopupListItem> items = buildItems();
        popupWindow = new COUIPopupListWindow(context);
        popupWindow.setItemList(items);

        popupWindow.setFocusEnabled(true);

        // Dismissal is forwarded only if a listener is set. Because the field is read at dismiss
        // time, setDismissListener may be called after setup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        // 针对PopupWindow的自定义列表项，使用setOnItemClickListener处理点击事件
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View button, int position, long id) {
                // The selection state must change before the rows are refreshed, or the icons
                // would show the old direction.
                onItemSelected(position);
                updateItemStates(position);
            }
        });
    }

    // 构建菜单项
    public final List<PopupListItem> buildItems() {
        // A single builder is reused, with reset called before each row.
        PopupListItem.Builder builder = new PopupListItem.Builder();
        List<PopupListItem> items = new ArrayList<>();
        String[] titles = getItemNames();
        for (int i = 0; i < titles.length; i++) {
            int orderIcon = getOrderIcon(i);
            boolean isSelected = (i == selectedItem);

            PopupListItem item = builder.reset().setTitle(titles[i])
                    .setChecked(isSelected) // 设置选中
                    .setIconId(orderIcon) // 设置排序图标
                    .build();
            items.add(item);
        }
        return items;
    }

    public final SortMode parseSortMode(String mode) {
        SortMode tempSortMode;
        // The recycle-bin name is checked before any factory key, and the factory checks run in
        // order with the first match winning. Anything unmatched uses DEFAULT.
        if ("recycle_bin".equals(mode)) {
            tempSortMode = SortMode.RECYCLE_BIN;
        } else {
            SortRecordModeFactory factory = SortRecordModeFactory.INSTANCE;
            if (factory.isCategory3Key(mode)) {
                tempSortMode = SortMode.LOCAL_DOCS;
            } else if (factory.isCloudFile2052Key(mode)) {
                tempSortMode = SortMode.TENCENT_DOCS;
            } else if (factory.isCloudKey(mode)) {
                tempSortMode = SortMode.KINGSOFT_DOCS;
            } else if ("album".equals(mode)) {
                tempSortMode = SortMode.ALBUM;
            } else if (factory.isRemoteMacKey(mode)) {
                tempSortMode = SortMode.REMOTE_MAC;
            } else {
                tempSortMode = SortMode.DEFAULT;
            }
        }
        return tempSortMode;
    }

    public final void updateItemStates(int position) {
        if (this.popupWindow != null) {
            // The existing item objects are modified in place, and the same list is then passed
            // back through setItemList.
            List<PopupListItem> items = this.popupWindow.getItemList();
            int i;
            for(i = 0; i < items.size(); ++i) {
                PopupListItem item = items.get(i);

                int orderIcon = getOrderIcon(i);
                boolean isChecked = i == position;
                  item.setChecked(isChecked);
                  item.setIconId(orderIcon); // 设置排序图标

            }
            this.popupWindow.setItemList(items);
        }
    }

    public void onItemSelected(int position) {
        selectItem(position);
        // The position is turned back into a sort-mode code through sortMode. The code is saved
        // under the bare category key, the same key SortPrefs.getRecordSortMode reads.
        recordSortMode = sortMode.getSortMode(position);
        // update sort mode
        PreferenceUtils.putValue("com.velvatra_preferences", categoryMode, recordSortMode);
        SortPrefs.setOrderEnabled(categoryMode, descending);
        LogUtils.debugWithTag("SortPopup", "mCategoryMode:" + categoryMode + "  mRecordSortMode:" + recordSortMode);

        if (dismissListener != null) {
            dismissListener.onSortChanged(true, recordSortMode, descending);
        }
        // Codes without a case, such as 10, leave the map empty, but the event is still sent. For
        // example, code 7 records sort as 1, while 9, 20 and 99 all record 0.
        HashMap<String, String> hashMap = new HashMap();
        switch(recordSortMode) {
            case 0:
                hashMap.put("sort", "3");
                break;
            case 2:
                hashMap.put("sort", "2");
                break;
            case 7:
                hashMap.put("sort", "1");
                break;
            case 9:
            case 20:
            case 99:
                hashMap.put("sort", "0");
                break;
        }
        LogUtils.debugWithTag("SortPopup", "onItemClick: mRecordSortMode = " + recordSortMode + " desc：" + descending);
        StatisticsUtils.statisticsMapEvent(MyApplication.getContext(), "sort", hashMap);
    }

    public final boolean selectItem(int position) {
        LogUtils.debugWithTag("SortPopup", "selectItem position:" + position + "select:" + selectedItem + " desc:" + descending);
        // Tapping the selected row flips the direction, and tapping another row selects it and
        // resets to descending. For example, with row 2 selected and descending, tapping row 2
        // gives ascending, then tapping row 0 gives row 0 descending.
        if (position == selectedItem) {
            descending = !descending;
        } else {
            selectedItem = position;
            descending = true;
        }

        return descending;
    }

    public void setDismissListener(SortChangeListener mDismissListener) {
        this.dismissListener = mDismissListener;
    }

}
