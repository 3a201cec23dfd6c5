/*
 * Two-level adapter for an ExpandableListView: RubbishItem groups with a parallel list of
 * RubbishEntity child lists, where index g of children belongs to group g. Group rows show the
 * path, a title from the presenter, a checkbox and an expand arrow. Child rows show the
 * description, the formatted size and a checkbox. All check states are read from
 * ListCleanPresenter on every bind, and the checkboxes are non-clickable. setData must be called
 * before the list asks for counts.
 */
package app.clean.ui.adapter;

import app.clean.contract.ListCleanPresenter;
import app.clean.model.RubbishItem;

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

public class ExpandableGroupAdapter extends BaseExpandableListAdapter {

    private Context context;

    private ListCleanPresenter listener;

    private List<RubbishItem> groups;

    private List<List<RubbishEntity>> children;

    public ExpandableGroupAdapter(Context context, ListCleanPresenter listener){

        this.context = context;
        this.listener = listener;
    }

    private void updateArrow(boolean isExpanded,ImageView imageView){
        imageView.setImageResource(isExpanded
                ? R.drawable.op_ic_arrow_drop_up
                : R.drawable.op_ic_arrow_drop_down);
    }

    /**
     * Only swaps the references. The children list must be non-null and hold at least one entry
     * per group, though an entry may itself be null. The caller has to notify the adapter to
     * redraw.
     */
    public void setData(List<RubbishItem> groups, List<List<RubbishEntity>> children){
        this.groups = groups;
        this.children = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A null child list for the group yields null instead of throwing; any other out-of-range
        // index still throws.
        return children.get(groupPosition) == null ? null : children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they shift whenever the lists change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             final ViewGroup parent) {

        ChildViewHolder holder;

        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_child_item, null);
            holder = new ChildViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_child);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_child_description);
            holder.checkBox = (OPCheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
            holder.checkBox.setClickable(false);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // The list only asks for child positions below getChildrenCount, so the inner list is
        // non-null and the index is in range here.
        holder.nameView.setText(children.get(groupPosition).get(childPosition).getDescription());
        holder.descriptionView.setText(FileOperations.formatSize(context,
                children.get(groupPosition).get(childPosition).getSize()));
        // Selection is looked up by group and child index, so the presenter must use the same
        // ordering as setData.
        holder.checkBox.setChecked(listener.isChildSelected(groupPosition, childPosition));
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null inner list counts as no children. For example, children [2 items, null, empty]
        // gives 2, 0 and 0, and only the first group shows an arrow.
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

        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_group_item, null);
            holder = new GroupViewHolder();
            holder.arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_group);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_group_description);
            holder.checkBox = (OPCheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
            holder.checkBox.setClickable(false);
            // Done only when the view is first inflated, so a recycled view keeps it.
            ViewHelper.expandTouchAreaEvenly(holder.arrow,100);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Replaced on every bind so that the captured groupPosition matches the group this reused
        // view now shows. The parent cast assumes the adapter is attached to an
        // ExpandableListView, and expansion is animated.
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandableListView listView = (ExpandableListView) parent;
                boolean flag = listView.isGroupExpanded(groupPosition);
                if (flag){
                    listView.collapseGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition,true);
                }
            }
        });
        // The arrow shows only for groups with at least one child; INVISIBLE rather than GONE
        // keeps the row layout the same width.
        if (children.get(groupPosition) != null && children.get(groupPosition).size() > 0){
            holder.arrow.setVisibility(View.VISIBLE);
            updateArrow(isExpanded, holder.arrow);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }
        // The check state and the description both come from the presenter by group index, while
        // the title is the group's path.
        holder.checkBox.setChecked(listener.isGroupSelected(groupPosition));
        holder.titleView.setText(groups.get(groupPosition).getPath());
        holder.descriptionView.setText(listener.getGroupTitle(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, not identities, so the list must not assume that an id still
        // refers to the same item after data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row accepts clicks, which the list reports to its child click listener.
        return true;
    }

    private class ChildViewHolder {
        TextView nameView;
        TextView descriptionView;
        OPCheckBox checkBox;
    }

    private class GroupViewHolder {
        ImageView arrow;
        TextView titleView;
        TextView descriptionView;
        OPCheckBox checkBox;
    }
}
