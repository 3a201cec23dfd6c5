/*
 * Builds a selectable list from the app data rubbish that AppDataCard holds in static lists, and
 * keeps the selection in each entity's status, where 1 means selected. refresh must run first,
 * since it fills the rows and the screen's texts from the launching intent. Each selection change
 * is followed by updateSelectionState, which recomputes the size on the clean button and the
 * select-all box. startClean then passes that last computed size on to the progress screen.
 */
package app.clean.presenter;

import app.clean.contract.SelectablePresenter;
import app.clean.contract.SelectableView;
import app.clean.model.RubbishItem;
import app.smart.card.AppDataCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 * Lists one app data group as single package rows: the installed apps' cache for task_type 105,
 * the data left by removed apps for 106. Only suggested entries are listed, all starting
 * unselected; the clean removes the selected ones through AppDataCard (clean type 104).
 */
public class AppDataCleanPresenter implements SelectablePresenter {
    private final SelectableView view;
    private final List<RubbishItem> items = new ArrayList<>();
    private long totalSize = 0;
    private boolean allSelected = false;

    public AppDataCleanPresenter(@NonNull SelectableView view) {
        this.view = view;
    }

    @Override
    public void refresh() {
        Intent intent = ((Activity) view.getContext()).getIntent();
        // Any task_type other than 106, or none at all, lists the installed apps' cache.
        List<RubbishEntity> entities = intent.getIntExtra("task_type", 105) == 106
                ? AppDataCard.residualRubbish : AppDataCard.cacheRubbish;
        items.clear();
        if (entities != null) {
            for (RubbishEntity entity : entities) {
                // Every entity is cleared, suggested or not, so no selection from an earlier pass
                // stays set.
                entity.setStatus(0);
                if (entity.isSuggest()) {
                    RubbishItem item = new RubbishItem();
                    item.setPath(entity.getDescription());
                    item.setName(entity.getmCleanTips());
                    item.setEntity(entity);
                    item.setTimestamp(entity.getSize());
                    items.add(item);
                }
            }
        }
        view.showMessage(intent.getStringExtra("description_text"));
        view.setCleanEnabled(intent.getBooleanExtra("can_clean", true));
        updateSelectionState();
    }

    @Override
    public void startClean() {
        if (view.getContext() == null) {
            return;
        }
        ViewHelper.confirmThen(view.getContext(), R.string.mart_app_data_clean_message, () -> {
            // The confirmed clean casts the context to an Activity, carries the serial number of
            // the intent that opened this screen, and closes this screen after starting the
            // progress screen.
            Activity activity = (Activity) view.getContext();
            Intent intent = new Intent(activity, CleanProgressActivity.class);
            intent.putExtra("clean_type", 104);
            intent.putExtra("total_clean_size", totalSize);
            IntentSerialNumber.setSerialNumber(intent, IntentSerialNumber.getSerialNumber(activity.getIntent()));
            activity.startActivity(intent);
            activity.finish();
        });
    }

    @Override
    public void selectAll() {
        // Flips the stored flag and applies it to every row: when all rows were selected this
        // clears them, otherwise it selects them all.
        allSelected = !allSelected;
        for (int i = 0; i < items.size(); i++) {
            setItemSelected(i, allSelected);
        }
        updateSelectionState();
    }

    @Override
    public void updateSelectionState() {
        long size = 0;
        // Select-all shows checked only for a non-empty list whose every row is selected; rows of
        // 10, 20 and 30 bytes with the first two selected give size 30, an enabled clean button
        // and an unchecked box.
        boolean select = !items.isEmpty();
        boolean anySelected = false;
        for (RubbishItem item : items) {
            if (item.getEntity().getStatus() == 1) {
                size += item.getEntity().getSize();
                anySelected = true;
            } else {
                select = false;
            }
        }
        view.setItems(items);
        // Kept for startClean, which reports it as the size to clean.
        totalSize = size;
        view.updateCleanButton(anySelected, size);
        allSelected = select;
        view.setSelectAll(select);
    }

    @Override
    public boolean isItemSelected(int position) {
        return isCardSelected(items.get(position));
    }

    @Override
    public boolean isCardSelected(RubbishItem item) {
        return item != null && item.getEntity() != null && item.getEntity().getStatus() == 1;
    }

    @Override
    public void setItemSelected(int position, boolean selected) {
        // Only the entity changes; the totals and the select-all box stay as they were until
        // updateSelectionState runs.
        items.get(position).getEntity().setStatus(selected ? 1 : 0);
    }

    @Override
    public boolean isAllSelected() {
        return allSelected;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
