/*
 * Builds an expandable list of cleanable entries from a RubbishHolder taken from a static card
 * field. Each RubbishEntity's status holds the user's selection, 1 for selected and 0 for not.
 * refresh creates fresh lists and either loads from an existing holder or starts a scan; onEvent
 * reloads when a span with first 102 and second 3 arrives. loadRubbish fills two index-aligned
 * lists, groupItems and groupChildren, with single rows first (null children) and then group rows
 * with their child lists. Selection calls mark entities, and updateSelectionState then recomputes
 * the sizes, the clean total and the select-all flag that startClean and selectAll read.
 */
package app.clean.presenter;

import app.clean.contract.ExpandableCleanView;
import app.clean.contract.ListCleanPresenter;
import app.clean.model.RubbishItem;
import app.event.Span;
import app.smart.card.WeChatCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.SmartGroupText;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

public class WechatCleanPresenter implements ListCleanPresenter {
    private RubbishHolder rubbishHolder;
    /**
     * Index-aligned with groupItems: entry i holds the children of row i, or null when row i is a
     * single entity.
     */
    private List<List<RubbishEntity>> groupChildren;
    private List<RubbishItem> groupItems;
    private ExpandableCleanView view;
    /**
     * Bytes selected as of the last updateSelectionState, sent as the progress screen's total by
     * startClean.
     */
    private long totalSelectedSize = 0;
    private boolean allSelected = false;

    public WechatCleanPresenter(@NonNull ExpandableCleanView view) {
        this.view = view;
    }

    /**
     * Needs the two lists created by refresh and a non-null rubbishHolder; clears and refills the
     * lists in place, so the view's references stay valid.
     */
    private void loadRubbish() {
        groupItems.clear();
        groupChildren.clear();
        // Collects each distinct group id across all entities; sorting then turns ids seen as
        // 1003, 5, 1001 into [5, 1001, 1003].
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
        List<List<RubbishEntity>> items = new ArrayList<>();
        // Only group ids above 1000 become expandable groups
        for (Integer integer : groupIds) {
            if (integer > 1000) {
                RubbishItem groupItem = new RubbishItem();
                // The group id is kept in the size field so entities can be matched to the group
                // below; path and name hold the title and description text.
                groupItem.setSize(integer);
                groupItem.setPath(SmartGroupText.getGroupTitle(view.getContext(), integer));
                groupItem.setName(SmartGroupText.getGroupDescription(view.getContext(), integer));
                groups.add(groupItem);
            }
        }
        // One empty child list per group keeps items at the same indexes as groups.
        for (RubbishItem g : groups) {
            items.add(new ArrayList<RubbishEntity>());
        }

        if (rubbishHolder.getmInstallRubbishes() != null) {
            List<RubbishEntity> rubbishEntities = new ArrayList<>(rubbishHolder.getmInstallRubbishes().values());
            Collections.sort(rubbishEntities);
            for (RubbishEntity entity : rubbishEntities) {
                boolean inGroup = false;
                Integer[] groupids = entity.getmGroupIds();
                if (groupids != null && groupids.length > 0) {
                    List<Integer> groupidList = Arrays.asList(groupids);
                    // An entity joins only the first group it names, in ascending id order. With
                    // groups [1001, 1003], an entity carrying ids 5 and 1003 goes to 1003, while
                    // one carrying only 5 becomes a single row.
                    for (int i = 0; i < groups.size(); i++) {
                        if (groupidList.contains(groups.get(i).getSize())) {
                            items.get(i).add(entity);
                            inGroup = true;
                            break;
                        }
                    }
                }
                // Entities outside every group are shown as single items without children
                if (!inGroup) {
                    RubbishItem item = new RubbishItem();
                    item.setPath(entity.getDescription());
                    item.setName(entity.getmCleanTips());
                    item.setEntity(entity);
                    groupItems.add(item);
                }
                // Every entity starts unselected after a load, including entities selected before
                // a reload.
                entity.setStatus(0);
            }

        }
        // One null per single row shifts the child lists to the indexes that the group rows
        // appended next will occupy.
        for(RubbishItem item: groupItems) {
            groupChildren.add(null);
        }
        groupItems.addAll(groups);
        groupChildren.addAll(items);
        updateSelectionState();
    }

    @Override
    public void startClean() {
        if (view.getContext() != null) {
            ViewHelper.confirmThen(view.getContext(),
                    R.string.mart_wechart_clean_message,
                    () -> {
                        Intent progress_intent = new Intent(view.getContext(), CleanProgressActivity.class);
                        // 102 is the same value onEvent checks in span.first. The total comes from
                        // the last updateSelectionState.
                        progress_intent.putExtra("clean_type", 102);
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
    public void setChildSelected(int groupPosition, int childPosition, boolean isSelected) {
        // Only valid for group rows, since a single row's children entry is null. Totals are left
        // for updateSelectionState.
        groupChildren.get(groupPosition).get(childPosition).setStatus(isSelected ? 1 : 0);
    }

    @Override
    public void setGroupSelected(int position, boolean isSelected) {
        // A single row toggles its own entity, and a group row toggles all of its children. The
        // totals are not recomputed here. selectAll calls updateSelectionState afterwards.
        if (groupItems.get(position).hasEntity()) {
            groupItems.get(position).getEntity().setStatus(isSelected ? 1 : 0);
        } else {
            for (RubbishEntity rubbishEntity : groupChildren.get(position)) {
                rubbishEntity.setStatus(isSelected ? 1 : 0);
            }
        }
        // The view receives the lists after every row, so selectAll updates it once per row before
        // updateSelectionState.
        view.setItems(groupItems, groupChildren);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onEvent(Span span) {
        // If the card field is null, the earlier holder is kept and loadRubbish runs on it again.
        if (span.first == 102 && span.second == 3) {
            RubbishHolder rh = WeChatCard.wechatRubbish;
            if (rh != null) {
                rubbishHolder = rh;
            }
            loadRubbish();
        }
    }

    @Override
    public boolean isGroupSelected(int position) {
        // A group row counts as selected when at least one child is, so 1 of 4 selected children
        // returns true.
        boolean selected = false;
        if (!groupItems.get(position).hasEntity()) {
            if (groupChildren.get(position) != null) {
                for (RubbishEntity rubbishEntity : groupChildren.get(position)) {
                    if (rubbishEntity.getStatus() == 1) {
                        selected = true;
                        break;
                    }
                }
            }
        } else {
            if (groupItems.get(position).getEntity() != null) {
                selected = groupItems.get(position).getEntity().getStatus() == 1;
            }
        }
        return selected;
    }

    @Override
    public boolean isChildSelected(int groupPosition, int childPosition) {
        return groupChildren.get(groupPosition).get(childPosition).getStatus() == 1;
    }

    @Override
    public String getGroupTitle(int position) {
        String title;
        if (groupItems.get(position).hasEntity()) {
            // updateSelectionState replaces a single row's name with its formatted entity size, so
            // that size text is the title.
            title = groupItems.get(position).getName();
        } else {
            // For group rows the timestamp field holds the children's total bytes, which updateSelectionState
            // sets. The title is "size, name".
            String size = FileOperations.formatSize(view.getContext(), groupItems.get(position).getTimestamp());
            title = size + view.getContext().getString(R.string.smart_clean_comma) + groupItems.get(position).getName();
        }
        return title;
    }

    @Override
    public void refresh() {
        CleanManager cleanManager = ManagerCreatorF.getManager(CleanManager.class);
        // Fresh empty lists are made on each refresh; without a holder they stay empty until
        // onEvent sees 102 and 3 and loads.
        groupItems = new ArrayList<>();
        groupChildren = new ArrayList<>();
        RubbishHolder rh = WeChatCard.wechatRubbish;
        if (rh != null) {
            rubbishHolder = rh;
            loadRubbish();
        } else if (!WeChatCard.scanStarted) {
            WeChatCard.startScan();
        }
    }

    @Override
    public void selectAll() {
        // Flips the flag that updateSelectionState last set from the real selection state.
        allSelected = !allSelected;
        view.setSelectAll(allSelected);

        // Applies the flipped value to every row, whether it is a single entity or a whole group.
        for (int i = 0; i < groupItems.size(); i++) {
            this.setGroupSelected(i, allSelected);
        }
        updateSelectionState();
    }

    @Override
    public void updateSelectionState() {
        long totalSelected = 0;
        // An empty list is never reported as all selected.
        boolean isAllSelected = groupItems.size() != 0;
        boolean selected = false;
        for (int i = 0; i < groupItems.size(); i++) {
            if (groupItems.get(i).hasEntity()) {
                RubbishEntity entity = groupItems.get(i).getEntity();
                // A single row's name becomes the formatSize text for its entity's size, replacing
                // the clean tip set in loadRubbish.
                long groupSize = entity.getSize();
                if (entity.getStatus() == 1) {
                    totalSelected += entity.getSize();
                    selected = true;
                } else {
                    isAllSelected = false;
                }
                String size = FileOperations.formatSize(view.getContext(), groupSize);
                groupItems.get(i).setName(size);
            } else {
                // A group's timestamp gets the sum of all its children, selected or not, while
                // totalSelected adds only selected ones. Children of 10 bytes (selected) and 20
                // bytes (not) give a timestamp of 30, add 10 to the total and clear isAllSelected.
                long selectSize = 0;
                for (RubbishEntity entity1 : groupChildren.get(i)) {
                    selectSize += entity1.getSize();
                    if (entity1.getStatus() == 1) {
                        totalSelected += entity1.getSize();
                        selected = true;
                    } else {
                        isAllSelected = false;
                    }
                }
                groupItems.get(i).setTimestamp(selectSize);
            }
        }
        view.setItems(groupItems, groupChildren);
        totalSelectedSize = totalSelected;
        view.updateCleanButton(selected, totalSelected);
        // This stored flag is what selectAll flips on its next call.
        allSelected = isAllSelected;
        view.setSelectAll(allSelected);
    }

    @Override
    public void onResume() {

    }
}
