/*
 * Drives the card view for AppDataCard. It turns the two static entity lists on AppDataCard, one
 * for installed and one for uninstalled apps, into at most two groups. Each entity's status
 * records whether it is selected, and the totals are pushed to the view. Only suggested entities
 * are counted or toggled, while other entities stay in each group as plain children. loadItems or
 * onEvent must fill items before selectAll, setItemSelected, refreshView or onItemClick run,
 * because those read it without a null check.
 */
package app.clean.presenter;

import app.smart.card.AppDataCard;
import app.event.Span;
import app.clean.model.RubbishItem;
import app.clean.contract.CardListPresenter;
import app.clean.contract.CardListView;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.activity.SelectCleanPackageActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 *  应用残留卡片Presenter
 */
public class AppDataCardPresenter implements CardListPresenter {

    private CardListView view;
    /**
     * Groups shown by the view. The list is only ever replaced by a new one, and buildCards
     * appends to it.
     */
    private List<RubbishItem> items;
    /**
     * Selected size from the last refreshView, which startClean sends to the clean activity.
     */
    private long totalSize = 0;
    private boolean allSelected = false;
    private List<RubbishEntity> installedItems;
    private List<RubbishEntity> uninstalledItems;

    public AppDataCardPresenter(@NonNull CardListView view) {
        this.view = view;
    }

    /**
     * 列表中是否含有建议清理的条目
     */
    private boolean hasSuggestedEntries(List<RubbishEntity> files) {
        // A null or empty list yields false, so a missing list produces no group.
        if (files != null && files.size() > 0) {
            for (RubbishEntity file : files) {
                if (file.isSuggest())
                    return true;
            }
        }
        return false;
    }

    /**
     * Appends one group for each list that has at least one suggested entity, installed first, so
     * items ends with zero, one or two groups. Each group's path is the localized title that
     * onItemClick later matches.
     */
    private void buildCards() {
        if (hasSuggestedEntries(installedItems)) {
            final RubbishItem item = new RubbishItem();
            item.setPath(view.getContext().getString(R.string.smart_card_title_app_data_install));
            item.setChildren(installedItems);
            items.add(item);
        }
        if (hasSuggestedEntries(uninstalledItems)) {
            final RubbishItem item = new RubbishItem();
            item.setPath(view.getContext().getString(R.string.smart_card_title_app_data_uninstall));
            item.setChildren(uninstalledItems);
            items.add(item);
        }

        for (RubbishItem item :items)
        {
            long size = 0;
            if (item.hasChildren()) {
                // Every child, suggested or not, is reset to unselected, and only suggested sizes
                // go into the group's name. Example: suggested children of 10 and 20 plus an
                // unsuggested one of 5 give a name formatted from 30.
                for (RubbishEntity child : item.getChildren()) {
                    if (child.isSuggest()) {
                        size += child.getSize();
                    }
                    child.setStatus(0);
                }
            }
            item.setName(FileOperations.formatSize(view.getContext(),size));
        }
        refreshView();
    }

    /**
     * 开始目标清理
     */
    @Override
    public void startClean() {
        // Nothing happens without a context. Otherwise the host activity finishes only after the
        // user confirms, with totalSize taken from the last refreshView pass.
        if (view.getContext() != null) {
            ViewHelper.confirmThen(view.getContext(), R.string.mart_app_data_clean_message, () -> {
                Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
                intent.putExtra("clean_type", 104);
                // totalSize is read when the confirm callback runs, not when the dialog opens.
                intent.putExtra("total_clean_size", totalSize);
                IntentSerialNumber.setSerialNumber(intent, view.getCardData());
                view.getContext().startActivity(intent);
                if (view.getContext() instanceof Activity) {
                    ((Activity) view.getContext()).finish();
                }
            });
        }
    }

    /**
     * 设置 某个item选中或取消选中状态
     */
    @Override
    public void setItemSelected(int groupPosition, boolean isSelected) {
        // An index outside items throws. Only suggested children change, and neither the view nor
        // totalSize is updated here, so callers follow with refreshView as selectAll does.
        RubbishItem item = items.get(groupPosition);
        Iterator<RubbishEntity> iterator = item.getChildren().iterator();

        if (isSelected) {
            while (iterator.hasNext()) {
                RubbishEntity child = iterator.next();
                if (child.isSuggest()) {
                    child.setStatus(1);
                }
            }
        } else {
            while (iterator.hasNext()) {
                RubbishEntity child = iterator.next();
                if (child.isSuggest()) {
                    child.setStatus(0);
                }
            }
        }
    }

    /**
     * 处理事件消息，刷新列表
     */
    @Override
    public void onEvent(Span event) {
        // Re-reads both static lists. buildCards appends to a fresh items list.
        if (event.first == 100
                && event.second == 3){
            installedItems = AppDataCard.cacheRubbish;
            uninstalledItems = AppDataCard.residualRubbish;
            items = new ArrayList<>();
            buildCards();
        }
    }

    /**
     * Whether any suggested child of the item is selected
     *
     * @param item RubbishItem
     * @return true if a suggested child is selected, otherwise false
     */
    @Override
    public boolean isItemSelected(RubbishItem item) {
        // A group counts as selected when any one suggested child has status 1, not only when all
        // do.
        if (item == null || !item.hasChildren()) {
            return false;
        }

        Iterator<RubbishEntity> iterator = item.getChildren().iterator();
        while (iterator.hasNext()) {
            RubbishEntity child = iterator.next();
            if (child.isSuggest()) {
                if (child.getStatus() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取残留Rubbish列表
     */
    @Override
    public void loadItems() {
        items = new ArrayList<>();
        if (AppDataCard.cacheRubbish != null || AppDataCard.residualRubbish != null) {
            installedItems = AppDataCard.cacheRubbish;
            uninstalledItems = AppDataCard.residualRubbish;
            buildCards();
        } else {
                // With both static lists null, items stays empty, a scan starts unless CardMaker
                // reports one running, and the view is not refreshed.
                if (!CardMaker.isScanning) {
                    AppDataCard.startScan();
            }
        }

    }

    /**
     * 列表全选实现
     */
    @Override
    public void selectAll() {
        // refreshView afterwards recomputes allSelected from the children. With no groups, it
        // resets to false even right after being toggled to true.
        allSelected = !allSelected;
        view.setSelectAll(allSelected);
        for (int groupPosition = 0; groupPosition < items.size(); groupPosition++) {
            setItemSelected(groupPosition, allSelected);
        }
        refreshView();
    }

    /**
     * 刷新视图
     */
    @Override
    public void refreshView() {
        // Example: group A with suggested children 10 (status 1) and 20 (status 0), and group B
        // with 5 (status 1), give size 15, timestamps 10 and 5, select false, and the button
        // enabled with 15.
        long size = 0;
        boolean select = items.size() == 0 ? false : true;
        boolean hasChildSelected = false;
        for (int i = 0; i < items.size(); i++) {
            long timeSpan = 0;
            // One unselected suggested child in any group clears select. An empty items list never
            // reports all selected.
            for (RubbishEntity child : items.get(i).getChildren()) {
                if(child.isSuggest()){
                    if (child.getStatus() == 1) {
                        size += child.getSize();
                        timeSpan += child.getSize();
                        hasChildSelected = true;
                    } else {
                        select = false;
                    }
                }
            }
            // The group's own selected size is stored through setTimestamp.
            items.get(i).setTimestamp(timeSpan);
        }
        view.setItems(items);
        totalSize = size;
        view.updateCleanButton(hasChildSelected, size);
        allSelected = select;
        view.setSelectAll(select);
    }

    /**
     * 打开所点分组的应用选择页
     */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(view.getContext(), SelectCleanPackageActivity.class);
        // Groups are told apart only by comparing the path with the localized titles from
        // buildCards. A path matching neither launches with no task_type extra.
        if (items.get(position).getPath().equals(view.getContext().getString(R.string.smart_card_title_app_data_install))) {
            intent.putExtra("task_type", 105);
        } else if (items.get(position).getPath().equals(view.getContext().getString(R.string.smart_card_title_app_data_uninstall))) {
            intent.putExtra("task_type", 106);
        }
        // Nothing launches when the view has no fragment. The result returns with request code
        // 100.
        if (view.getFragment() != null)
            view.getFragment().startActivityForResult(intent, 100);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

}
