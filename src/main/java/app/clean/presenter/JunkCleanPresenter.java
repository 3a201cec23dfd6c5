/*
 * Presents the junk results held by QqCard as an expandable list of groups. refresh takes QqCard's
 * holder, or starts its scan if there is no holder and no scan has begun; when onEvent receives
 * the scan-finished event it takes the holder and rebuilds. buildGroups makes one group per group
 * id above 1000 and collects the rest as unclassified, shown in a leading group marked by size
 * -100 only when one of them is suggested. Selection calls set each entity's status to 1 or 0, and
 * updateSelectionState recomputes group sizes, the selected total and the select-all flag and
 * pushes them to the view. startClean confirms, then launches the progress screen with clean type
 * 101.
 */
package app.clean.presenter;

import app.clean.contract.GroupListPresenter;
import app.clean.contract.GroupListView;
import app.clean.model.RubbishItem;
import app.event.Span;
import app.smart.card.QqCard;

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

public class JunkCleanPresenter implements GroupListPresenter {

    /**
     * the view.
     */
    private GroupListView view;

    /**
     * the size of which prepare to clean.
     */
    private long totalSize = 0;

    /**
     * status of select all.
     */
    private boolean allSelected = false;

    /**
     * groups for the head of junks.
     */
    private List<RubbishItem> groups;

    /**
     * group items under groups.
     */
    private List<List<RubbishEntity>> groupedItems;

    /**
     * unclassified items in group -100.
     */
    private List<RubbishEntity> unclassifiedItems;

    /**
     * the junk model.
     */
    private RubbishHolder holder;

    /**
     * JunkCleanPresenter.
     *
     * @param groupListView the view.
     */
    public JunkCleanPresenter(@NonNull GroupListView groupListView) {
        this.view = groupListView;
    }

    /**
     * refresh list view.
     */
    @Override
    public void refresh() {
        CleanManager manager = ManagerCreatorF.getManager(CleanManager.class);
        // New lists on every refresh; with no holder yet they stay empty until onEvent rebuilds
        // them after the scan.
        this.groups = new ArrayList<>();
        this.groupedItems = new ArrayList<>();
        this.unclassifiedItems = new ArrayList<>();

        //adds qq group items into list
        if (QqCard.rubbishHolder != null) {
            holder = QqCard.rubbishHolder;
            buildGroups();
        } else if (!QqCard.scanStarted) {
            // Starts a scan only when none has begun, so repeated refreshes during a scan do not
            // start another.
            QqCard.startScan();
        }

    }


    /**
     * Rebuilds the three lists from holder in three passes: collect distinct group ids, make a
     * group for each id above 1000 in ascending order, then place each entity in its first
     * matching group or in unclassifiedItems. Every entity is reset to status 0, so a rebuild
     * clears the selection. holder must be set before this runs.
     */
    private void buildGroups() {
        this.groups.clear();
        this.groupedItems.clear();
        this.unclassifiedItems.clear();
        //adds unclassified group
        RubbishItem unclassifiedGroup = new RubbishItem();
        unclassifiedGroup.setPath(this.view.getContext().getString(R.string.smart_clean_qq_junk));
        // Size -100 marks the unclassified group; the other groups keep their group id in size and
        // their byte total in timestamp.
        unclassifiedGroup.setSize(-100);
        //adds group info
        List<Integer> groupIds = new ArrayList<>();
        if (holder.getmInstallRubbishes() != null) {
            List<RubbishEntity> allRubbish = new ArrayList<>(holder.getmInstallRubbishes().values());
            for (RubbishEntity rubbish : allRubbish) {
                // An entity may carry several ids and each id is kept once, e.g. entities with
                // {1002, 1001} and {1001} give [1002, 1001], sorted below to [1001, 1002].
                Integer[] ids = rubbish.getmGroupIds();
                if (ids != null && ids.length > 0) {
                    for (Integer groupId : ids) {
                        if (!groupIds.contains(groupId)) {
                            groupIds.add(groupId);
                        }
                    }
                }
            }
        }

        Collections.sort(groupIds);
        for (Integer groupId : groupIds) {
            //only group ids above 1000 get a group of their own.
            if (groupId > 1000) {
                RubbishItem group = new RubbishItem();
                group.setSize(groupId);
                group.setPath(SmartGroupText.getGroupTitle(this.view.getContext(), groupId));
                group.setName(SmartGroupText.getGroupDescription(this.view.getContext(), groupId));
                this.groups.add(group);
            }
        }

        //adds group child info
        for (RubbishItem group : this.groups) {
            // One child list per group at the same index, so groupedItems.get(i) holds the
            // children of groups.get(i).
            List<RubbishEntity> items = new ArrayList<>();
            this.groupedItems.add(items);
        }
        if (holder.getmInstallRubbishes() != null) {
            List<RubbishEntity> junkItems = new ArrayList<>(holder.getmInstallRubbishes().values());
            // Sorting by RubbishEntity's natural order fixes the child order inside each group.
            Collections.sort(junkItems);

            for (RubbishEntity junkItem : junkItems) {
                Integer[] tmpGroupIds = junkItem.getmGroupIds();
                boolean categoryFound = false;
                if (tmpGroupIds != null && tmpGroupIds.length > 0) {
                    List<Integer> tmpGroupIdList = Arrays.asList(tmpGroupIds);
                    // Groups are checked in ascending id order and the entity joins only the first
                    // match, e.g. ids {1001, 1002} put it under 1001 alone.
                    for (int i = 0; i < this.groups.size(); i++) {
                        RubbishItem group = this.groups.get(i);
                        if (tmpGroupIdList.contains(group.getSize())) {
                            this.groupedItems.get(i).add(junkItem);
                            categoryFound = true;
                            break;
                        }
                    }
                }

                // Entities with no ids, or only ids of 1000 and below, land here.
                if (!categoryFound) {
                    unclassifiedItems.add(junkItem);
                }
                junkItem.setStatus(0);
            }
        }

        // The unclassified group appears only if at least one of its entities is suggested;
        // unsuggested unclassified entities are never shown or counted.
        boolean needUnclassified = false;
        for (RubbishEntity item : unclassifiedItems) {
            if (item.isSuggest()) {
                needUnclassified = true;
                break;
            }
        }
        if (needUnclassified) {
            this.groups.add(0, unclassifiedGroup);
            // A null placeholder keeps groupedItems aligned with groups after inserting at index
            // 0; the unclassified children live in unclassifiedItems instead.
            this.groupedItems.add(0, null);
        }

        // Fills in group sizes and titles, the selected total and select-all, and hands the lists
        // to the view.
        updateSelectionState();

    }

    /**
     * select all the list items.
     */
    @Override
    public void selectAll() {
        // This toggles rather than sets. updateSelectionState then recomputes allSelected from the item states,
        // so with no groups it ends up false.
        this.allSelected = !allSelected;
        view.setSelectAll(this.allSelected);
        // Each setGroupSelected call also pushes the lists to the view, and updateSelectionState pushes them
        // once more.
        for (int i = 0; i < groups.size(); i++) {
            setGroupSelected(i, allSelected);
        }
        updateSelectionState();
    }

    @Override
    public void setGroupSelected(int groupIndex, boolean isSelected) {
        // For the unclassified group only suggested entities change, which matches what
        // updateSelectionState counts.
        if (this.groups.get(groupIndex).getSize() == -100) {
            for (RubbishEntity item : this.unclassifiedItems) {
                if (item.isSuggest()) {
                    item.setStatus(isSelected ? 1 : 0);
                }
            }
        } else {
            for (RubbishEntity item : this.groupedItems.get(groupIndex)) {
                item.setStatus(isSelected ? 1 : 0);
            }
        }
        view.setItems(this.groups, this.groupedItems, this.unclassifiedItems);
    }

    @Override
    public boolean isGroupSelected(int groupIndex) {
        // True as soon as one counted child is selected, so a partly selected group reports as
        // selected.
        if (this.groups.get(groupIndex).getSize() == -100) {
            for (RubbishEntity item : this.unclassifiedItems) {
                if (item.isSuggest() && item.getStatus() == 1) {
                    return true;
                }
            }
        } else if (this.groupedItems.get(groupIndex) != null) {
            for (RubbishEntity item : this.groupedItems.get(groupIndex)) {
                if (item.getStatus() == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void setChildSelected(int groupIndex, int childIndex, boolean isSelected) {
        // groupIndex must not point at the unclassified group, whose groupedItems entry is null.
        // Totals are not updated here; updateSelectionState recomputes them.
        this.groupedItems.get(groupIndex).get(childIndex).setStatus(isSelected ? 1 : 0);
    }

    @Override
    public boolean isChildSelected(int groupIndex, int childIndex) {
        // Same index rule as setChildSelected: the unclassified group's entry is null and cannot
        // be read here.
        return this.groupedItems.get(groupIndex).get(childIndex).getStatus() == 1;
    }

    @Override
    public String getGroupTitle(int groupIndex) {
        // The unclassified group's name already holds its full description from updateSelectionState. Other
        // groups show the formatted byte total from timestamp, then the comma string, then the
        // name.
        return this.groups.get(groupIndex).getSize() == -100 ? this.groups.get(groupIndex).getName()
                : FileOperations.formatSize(view.getContext(), this.groups.get(groupIndex).getTimestamp())
                + view.getContext().getString(R.string.smart_clean_comma)
                + this.groups.get(groupIndex).getName();
    }

    @Override
    public void startClean() {
        // Neither the confirmation dialog nor the intent can be built without a context.
        if (view.getContext() == null) {
            return;
        }
        // The clean starts only after the user confirms; totalSize is read when the confirm action
        // runs, so it reflects the selection at that moment.
        ViewHelper.confirmThen(view.getContext(), R.string.mart_qq_clean_message, () -> {
            final Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
            intent.putExtra("clean_type", 101);
            intent.putExtra("total_clean_size", totalSize);
            // The serial number lets the result screen find the source card again after the clean.
            IntentSerialNumber.setSerialNumber(intent, view.getCardData());
            view.getContext().startActivity(intent);
            // The current screen is closed only when its context is an Activity.
            if (view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).finish();
            }
        });
    }

    @Override
    public void updateSelectionState() {
        //iterate all the list items to determine the group sizes, totalSize and allSelected;
        boolean allSel = this.groups.size() != 0;
        boolean anySel = false;
        long selSize = 0;

        // allSel starts true only when groups exist and becomes false on any counted unselected
        // child; e.g. two groups with one of three children unchecked give allSel false and anySel
        // true.
        for (int i = 0; i < this.groups.size(); i++) {
            if (this.groups.get(i).getSize() == -100) {
                long groupSize = 0;
                String tmp;
                if (unclassifiedItems != null) {
                    for (RubbishEntity item : unclassifiedItems) {
                        if (item.isSuggest()) {
                            groupSize += item.getSize();
                            if (item.getStatus() == 1) {
                                selSize += item.getSize();
                                anySel = true;
                            } else {
                                allSel = false;
                            }
                        }
                    }
                }

                // The unclassified group's text is stored in its name, built from the formatted
                // total of its suggested entities.
                tmp = view.getContext().getString(R.string.smart_clean_qq_junk_description,
                        FileOperations.formatSize(view.getContext(), groupSize));
                this.groups.get(i).setName(tmp);
            } else {
                long groupSize = 0;
                for (RubbishEntity item : this.groupedItems.get(i)) {
                    groupSize += item.getSize();
                    if (item.getStatus() == 1) {
                        selSize += item.getSize();
                        anySel = true;
                    } else {
                        allSel = false;
                    }
                }

                // Other groups keep their byte total in timestamp, which getGroupTitle formats.
                this.groups.get(i).setTimestamp(groupSize);
            }
        }
        view.setItems(this.groups, this.groupedItems, this.unclassifiedItems);
        // This is the value startClean sends as total_clean_size.
        this.totalSize = selSize;
        view.updateCleanButton(anySel, selSize);
        this.allSelected = allSel;
        view.setSelectAll(allSelected);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onEvent(Span event) {
        // Only first 101 with second 3 triggers a rebuild; every other event is ignored.
        if (event.first == 101 && event.second == 3) {
            //refresh the data
            if (QqCard.rubbishHolder != null) {
                // Without a new result from QqCard the previous holder is kept for the rebuild.
                holder = QqCard.rubbishHolder;
            }
            buildGroups();
        }

    }


    @Override
    public void onPause() {

    }
}
