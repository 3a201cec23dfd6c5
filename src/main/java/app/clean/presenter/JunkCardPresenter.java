/*
 * Drives the junk card view from the static JunkCard.junkRubbish list. refresh and onEvent copy
 * its suggested entities into items, and selection lives in each entity's status, where 1 means
 * selected. Because items holds the same entity objects, status changes are also visible through
 * JunkCard.junkRubbish. refresh or onEvent must run before the other list methods, which read
 * items without a null check.
 */
package app.clean.presenter;

import app.smart.card.JunkCard;
import app.event.Span;
import app.clean.contract.ListCleanPresenter2;
import app.clean.contract.RubbishListView;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;

import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 *  垃圾卡片Presenter
 */
public class JunkCardPresenter implements ListCleanPresenter2 {

    private RubbishListView view;
    private long totalSize = 0;
    private List<RubbishEntity> items;
    private boolean allSelected = false;

    public JunkCardPresenter(@NonNull RubbishListView view) {
        this.view = view;
    }

    /**
     * Items holds only suggested entities, so this clears every item, then recounts and updates
     * the view. A null items list skips both steps.
     */
    private void clearSuggestedSelection() {
        if (items == null) {
            return;
        }

        // Remove SUGGEST items from selection
        for (RubbishEntity file : items) {
            if (file.isSuggest())
                file.setStatus(0);
        }
        updateSelectionState();
    }

    /**
     * 开始目标清理
     */
    @Override
    public void startClean() {
        // Launches immediately, without a confirmation step, using the totalSize from the last
        // updateSelectionState pass.
        if (view.getContext() != null) {
            Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
            intent.putExtra("clean_type", 103);
            intent.putExtra("total_clean_size", totalSize);
            IntentSerialNumber.setSerialNumber(intent, view.getCardData());
            view.getContext().startActivity(intent);
            if (view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).finish();
            }
        }
    }

    /**
     * 处理事件消息，刷新列表
     */
    @Override
    public void onEvent(Span event) {
        if (event.first == 100
                && event.second == 3) {

            // Rebuilds the items from the suggested entities only, as refresh does.
            List<RubbishEntity> files = JunkCard.junkRubbish;
            items = new ArrayList<>();
            if (files != null) {
                for (RubbishEntity file : files) {
                    if (file.isSuggest()) {
                        items.add(file);
                    }
                }
            }

            // Unlike refresh, this runs even when junkRubbish is null, so the view still receives
            // an empty list.
            clearSuggestedSelection();
        }
    }

    /**
     * 垃圾卡片刷新实现
     */
    @Override
    public void refresh() {

        items = new ArrayList<>();
        List<RubbishEntity> files = JunkCard.junkRubbish;
        if (files != null) {
            for (RubbishEntity file : files) {
                if (file.isSuggest()) {
                    items.add(file);
                }
            }

            clearSuggestedSelection();
        } else {
            // On this path items stays empty and the view is not updated.
            if (!CardMaker.isScanning) {
                JunkCard.startScan();
            }
        }
    }

    /**
     * 选中某个item
     */
    @Override
    public void setItemSelected(int position, boolean isSelected) {
        // Status 1 is what updateSelectionState and isItemSelected count as selected.
        items.get(position).setStatus(isSelected ? 1 : 0);
    }

    /**
     * 全选实现
     */
    @Override
    public void selectAll() {
        // updateSelectionState recomputes allSelected afterwards. An empty list therefore ends up unselected.
        allSelected = !allSelected;
        view.setSelectAll(allSelected);
        for (int i = 0; i < items.size(); i++) {
            setItemSelected(i, allSelected);
        }
        updateSelectionState();
    }

    /**
     * 某条item是否选中
     */
    @Override
    public boolean isItemSelected(int position) {
        // An index outside items throws.
        return items.get(position).getStatus() == 1;
    }

    /**
     * 刷新视图
     */
    @Override
    public void updateSelectionState() {
        // Example: items of 100 (status 1) and 50 (status 0) give size 100, the button enabled
        // with 100, and select false. An empty list gives size 0, a disabled button, and select
        // false.
        long size = 0;
        boolean select = items.size() == 0 ? false : true;
        boolean hasChildSelected = false;
        for (int i = 0; i < items.size(); i++) {
            RubbishEntity item = items.get(i);
            if (item.getStatus() == 1) {
                size += item.getSize();
                hasChildSelected = true;
            } else {
                select = false;
            }
        }
        view.setItems(items);
        totalSize = size;
        view.updateCleanButton(hasChildSelected, size);
        allSelected = select;
        view.setSelectAll(select);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
