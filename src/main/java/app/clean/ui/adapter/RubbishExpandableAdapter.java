/*
 * Feeds an ExpandableListView with rubbish groups and the entities inside each group. It reads its
 * data from two parallel lists, where group i pairs with children entry i. Every checkbox state
 * and each group's description text come from the GroupListPresenter each time a row is bound.
 * getGroupCount returns 0 until setData supplies groups, so the list asks for no rows before then.
 * The checkboxes are not clickable and only mirror the presenter's state.
 */
package app.clean.ui.adapter;

import app.clean.model.RubbishItem;
import app.clean.contract.GroupListPresenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public class RubbishExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows. Position i here matches entry i of children.
     */
    private List<RubbishItem> groups;

    /**
     * Entities for each group, parallel to groups. An inner entry may be null, which
     * getChildrenCount counts as zero children and getGroupView treats as having no arrow.
     */
    private List<List<RubbishEntity>> children;

    private Context context;

    /**
     * Holds the checked state of groups and children and supplies each group's description. The
     * adapter keeps no selection of its own.
     */
    private GroupListPresenter selector;

    public RubbishExpandableAdapter(Context context, GroupListPresenter selector) {
        this.context = context;
        this.selector = selector;
    }

    /**
     * Replaces both list references without notifying the view. The third list is not stored.
     */
    public void setData(List<RubbishItem> groups, List<List<RubbishEntity>> children, List<RubbishEntity> necessaryChildren) {
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A null inner list yields null rather than an exception. An out-of-range childPosition on
        // a non-null list still throws.
        return children.get(groupPosition) == null ? null : children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds is false, so an id does not follow an entity
        // when the lists change.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_child_item, null);
            holder = new ChildViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_child);
            holder.descriptionView = convertView.findViewById(R.id.tv_child_description);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);

            // With clicking off, the box does not consume taps itself. Its checked state is set
            // only from the presenter further down.
            holder.checkBox.setClickable(false);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // The title is the entity's description, and the second line is its size formatted by
        // FileOperations.formatSize.
        holder.nameView.setText(children.get(groupPosition).get(childPosition).getDescription());
        holder.descriptionView.setText(FileOperations.formatSize(this.context, children.get(groupPosition).get(childPosition).getSize()));
        // This is set on every bind because a recycled view still carries the previous row's
        // checked state.
        holder.checkBox.setChecked(selector.isChildSelected(groupPosition, childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null inner list counts as zero children, so the group shows no rows.
        return children.get(groupPosition) == null ? 0 : children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_group_item, null);
            holder = new GroupViewHolder();
            holder.arrowView = convertView.findViewById(R.id.iv_arrow);
            holder.titleView = convertView.findViewById(R.id.tv_group);
            holder.descriptionView = convertView.findViewById(R.id.tv_group_description);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);

            holder.checkBox.setClickable(false);
            // The touch area is widened only once, at inflation, since the same arrow view stays
            // with the holder when it is reused.
            ViewHelper.expandTouchAreaEvenly(holder.arrowView, 100);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // A new listener is attached on every bind because it captures groupPosition. A listener
        // set once at inflation would toggle the wrong group after the view is recycled for
        // another position.
        holder.arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the parent to be an ExpandableListView.
                ExpandableListView listView = (ExpandableListView) parent;
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition, true);
                }
            }
        });

        // Groups whose child list is null or empty hide the arrow with INVISIBLE rather than GONE.
        // INVISIBLE keeps the arrow's space, so the titles stay aligned.
        if (children.get(groupPosition) == null || children.get(groupPosition).size() <= 0) {
            holder.arrowView.setVisibility(View.INVISIBLE);
        } else {
            holder.arrowView.setVisibility(View.VISIBLE);
            updateArrow(isExpanded, holder.arrowView);
        }
        // The group checkbox and its description both come from the presenter by position, while
        // the title is the group's path.
        holder.checkBox.setChecked(selector.isGroupSelected(groupPosition));
        holder.titleView.setText(groups.get(groupPosition).getPath());
        holder.descriptionView.setText(selector.getGroupTitle(groupPosition));


        return convertView;
    }

    private void updateArrow(boolean expanded, ImageView arrowView) {
        // Shows the up arrow when the group is expanded and the down arrow when it is collapsed.
        arrowView.setImageResource(expanded ? R.drawable.op_ic_arrow_drop_up : R.drawable.op_ic_arrow_drop_down);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list delivers child click events for all of them.
        return true;
    }

    private class GroupViewHolder {

        ImageView arrowView;

        TextView titleView;

        TextView descriptionView;

        OPCheckBox checkBox;
    }

    private class ChildViewHolder {

        TextView nameView;

        TextView descriptionView;

        OPCheckBox checkBox;
    }
}
