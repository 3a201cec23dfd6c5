/*
 * Builds a flat list of cleanable rows from a RubbishHolder taken from a static card field. Each
 * RubbishEntity's status holds the selection, 1 for selected. refresh fetches the CleanManager,
 * makes a fresh list and either loads from an existing holder or starts a scan. onEvent reloads on
 * a span with first 113 and second 3, the same number startClean sends as the clean type.
 * loadRubbish turns suggested entities without group ids into single rows and collects grouped
 * entities into group rows that carry their own children, dropping groups left empty.
 * updateSelectionState then recomputes the selected total and the select-all flag used by
 * startClean and selectAll.
 */
package app.clean.presenter;

import app.clean.contract.ListPresenter;
import app.clean.contract.ListView2;
import app.clean.model.RubbishItem;
import app.event.Span;
import app.smart.card.WhatsAppCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.AppGroupDesc;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

public class WhatsAppCleanPresenter implements ListPresenter {
    private RubbishHolder rubbishHolder;
    private List<RubbishItem> groupItems;
    private ListView2 view;
    private long totalSelectedSize = 0;
    private boolean allSelected = false;
    /**
     * Set only in refresh and read by loadRubbish for group titles, so refresh must run before any
     * load, including one started by onEvent.
     */
    private CleanManager cleanManager;

    public WhatsAppCleanPresenter(@NonNull ListView2 view) {
        this.view = view;
    }

    /**
     * Needs groupItems from refresh and a non-null rubbishHolder; clears and refills groupItems in
     * place.
     */
    private void loadRubbish() {
        groupItems.clear();
        List<Integer> groupIds = new ArrayList<>();

        if (rubbishHolder.getmInstallRubbishes() != null) {
            for (RubbishEntity entity : new ArrayList<>(rubbishHolder.getmInstallRubbishes().values())) {
                Integer[] groupids = entity.getmGroupIds();
                if (groupids != null && groupids.length > 0) {
                    for (Integer groupid : groupids) {
                        if (!groupIds.contains(groupid)) {
                            groupIds.add(groupid);
                        }
                    }
                }
            }
        }
        Collections.sort(groupIds);
        List<RubbishItem> groups = new ArrayList<>();
        // Every distinct id gets a row here, with no threshold; the id is stored in the size field
        // so entities can be matched below.
        for (Integer integer : groupIds) {
            RubbishItem groupItem = new RubbishItem();
            groupItem.setSize(integer);
            AppGroupDesc des = cleanManager.getGroupInfo(integer);
            if (des != null) {
                groupItem.setPath(des.mTitle);
                groupItem.setName(des.mDesc);
            } else {
                // Without group info the title is the id as text, for example "4005", and the name
                // stays unset.
                groupItem.setPath(String.valueOf(integer));
            }
            groups.add(groupItem);
        }
        for (RubbishItem g : groups) {
            g.setChildren(new ArrayList<RubbishEntity>());
        }

        if (rubbishHolder.getmInstallRubbishes() != null) {
            List<RubbishEntity> rubbishEntities = new ArrayList<>(rubbishHolder.getmInstallRubbishes().values());
            Collections.sort(rubbishEntities);
            for (RubbishEntity entity : rubbishEntities) {
                Integer[] groupids = entity.getmGroupIds();
                // Entities with group ids go only into groups, and one whose ids lack 4002 matches
                // none and is not listed. Entities without ids become single rows only when
                // suggested. Because groups are in ascending order, an entity with ids [3001,
                // 4002] lands in group 3001.
                if (groupids != null && groupids.length > 0) {
                    List<Integer> groupidList = Arrays.asList(groupids);
                    // Only entities that also carry group id 4002 are collected into a group
                    for (int i = 0; i < groups.size(); i++) {
                        if (groupidList.contains(groups.get(i).getSize()) && groupidList.contains(4002)) {
                            // The timestamp accumulates child byte sizes, so children of 30 and 70
                            // bytes give a group timestamp of 100.
                            groups.get(i).setTimestamp(groups.get(i).getTimestamp() + entity.getSize());
                            groups.get(i).getChildren().add(entity);
                            break;
                        }
                    }
                } else if (entity.isSuggest()) {
                    RubbishItem item = new RubbishItem();
                    item.setPath(entity.getDescription());
                    item.setName(entity.getmCleanTips());
                    item.setEntity(entity);
                    item.setTimestamp(entity.getSize());
                    groupItems.add(item);
                }
                // Every loaded entity starts unselected, even if it was selected before the
                // reload.
                entity.setStatus(0);
            }

        }
        // Groups left with no children are removed; the list then holds single rows first and the
        // remaining groups in ascending id order.
        List<RubbishItem> emptyGroups = new ArrayList<>();
        for (RubbishItem item : groups) {
            if (!(item.getChildren() != null && item.getChildren().size() != 0) && item.getEntity() == null) {
                emptyGroups.add(item);
            }
        }
        groups.removeAll(emptyGroups);
        groupItems.addAll(groups);
        updateSelectionState();
    }

    @Override
    public void startClean() {
        if (view.getContext() != null) {
            ViewHelper.confirmThen(view.getContext(),
                    R.string.mart_whats_app_clean_message,
                    () -> {
                        Intent progress_intent = new Intent(view.getContext(), CleanProgressActivity.class);
                        progress_intent.putExtra("clean_type", 113);
                        progress_intent.putExtra("total_clean_size", totalSelectedSize);
                        IntentSerialNumber.setSerialNumber(progress_intent,view.getCardData());
                        view.getContext().startActivity(progress_intent);
                        if (view.getContext() instanceof Activity) {
                            ((Activity) view.getContext()).finish();
                        }
                    });
        }
    }

    @Override
    public void setItemSelected(int groupPosition, boolean isSelected) {
        // A group row sets all its children, while a single row changes only if its entity is
        // suggested; totals wait for updateSelectionState.
        if (groupItems.get(groupPosition).hasChildren()) {
            for (RubbishEntity rubbishEntity : groupItems.get(groupPosition).getChildren()) {
                if (isSelected) {
                    rubbishEntity.setStatus(1);
                } else {
                    rubbishEntity.setStatus(0);
                }
            }
        } else {
            RubbishEntity entity = groupItems.get(groupPosition).getEntity();
            if (entity != null && entity.isSuggest()) {
                if (isSelected) {
                    entity.setStatus(1);
                } else {
                    entity.setStatus(0);
                }
            }
        }
    }


    @Override
    public void onEvent(Span span) {
        if (span.first == 113 && span.second == 3) {
            RubbishHolder rh = WhatsAppCard.rubbishHolder;
            if (rh != null) {
                rubbishHolder = rh;
            }
            loadRubbish();
        }
    }

    @Override
    public boolean isItemSelected(int position) {
        // A group row reads as selected when any child is, so 1 of 3 selected children is enough.
        return isCardSelected(groupItems.get(position));
    }

    @Override
    public boolean isCardSelected(RubbishItem rubbishItem) {
        boolean selected = false;
        if (rubbishItem != null) {
            if (rubbishItem.hasChildren()) {
                for (RubbishEntity rubbishEntity : rubbishItem.getChildren()) {
                    if (rubbishEntity.getStatus() == 1) {
                        selected = true;
                        break;
                    }
                }
            } else {
                RubbishEntity entity = rubbishItem.getEntity();
                if (entity != null && entity.isSuggest() && entity.getStatus() == 1) {
                    selected = true;
                }
            }
        }

        return selected;
    }


    @Override
    public void onPause() {

    }

    @Override
    public void refresh() {
        cleanManager = ManagerCreatorF.getManager(CleanManager.class);
        groupItems = new ArrayList<>();
        RubbishHolder rh = WhatsAppCard.rubbishHolder;
        if (rh != null) {
            rubbishHolder = rh;
            loadRubbish();
        } else if (!WhatsAppCard.scanStarted) {
            WhatsAppCard.startScan();
        }
    }

    @Override
    public void selectAll() {
        // Flips the flag stored by the last updateSelectionState, so with some but not all rows
        // selected, the first call selects everything.
        allSelected = !allSelected;
        view.setSelectAll(allSelected);

        for (int i = 0; i < groupItems.size(); i++) {
            this.setItemSelected(i, allSelected);
        }
        updateSelectionState();
    }

    @Override
    public void updateSelectionState() {
        long totalSelected = 0;
        // An empty list never counts as all selected, and unsuggested single rows neither add to
        // the total nor clear the flag. A group with children of 20 bytes (selected) and 30 bytes
        // (not) plus a selected 50-byte single row gives 70, selected true and all-selected false.
        boolean isAllSelected = groupItems.size() != 0;
        boolean selected = false;
        for (int i = 0; i < groupItems.size(); i++) {
            RubbishItem item = groupItems.get(i);
            if (item.hasChildren()) {
                for (RubbishEntity entity : item.getChildren()) {
                    if (entity.getStatus() == 1) {
                        totalSelected += entity.getSize();
                        selected = true;
                    } else {
                        isAllSelected = false;
                    }
                }
            } else {
                RubbishEntity entity = item.getEntity();
                if (entity != null && entity.isSuggest()) {
                    if (entity.getStatus() == 1) {
                        totalSelected += entity.getSize();
                        selected = true;
                    } else {
                        isAllSelected = false;
                    }
                }
            }
        }
        view.setItems(groupItems);
        // Stored for startClean, which sends it as the progress screen's total.
        totalSelectedSize = totalSelected;
        view.updateCleanButton(selected, totalSelected);
        allSelected = isAllSelected;
        view.setSelectAll(allSelected);
    }

    @Override
    public void onResume() {

    }

}
