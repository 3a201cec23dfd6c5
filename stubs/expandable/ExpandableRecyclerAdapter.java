package expandable;

import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the widget kit's adapter of {@link ExpandableRecyclerView}: groups and their
 * children flattened into one list, the children of open groups following their group row.
 */
public abstract class ExpandableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    private final SparseBooleanArray expanded = new SparseBooleanArray();
    private ExpandableRecyclerView list;

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent);

    public abstract void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, boolean isExpanded);

    public abstract void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition);

    void attach(ExpandableRecyclerView list) {
        this.list = list;
    }

    public boolean isGroupExpanded(int groupPosition) {
        return expanded.get(groupPosition);
    }

    /** Opens a closed group or closes an open one. */
    public void toggleGroup(int groupPosition) {
        expanded.put(groupPosition, !expanded.get(groupPosition));
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += 1 + (expanded.get(g) ? getChildrenCount(g) : 0);
        }
        return count;
    }

    /** The group and child (-1 for the group row itself) shown at a list position. */
    private int[] locate(int position) {
        int rest = position;
        for (int g = 0; g < getGroupCount(); g++) {
            if (rest == 0) {
                return new int[]{g, -1};
            }
            rest--;
            int children = expanded.get(g) ? getChildrenCount(g) : 0;
            if (rest < children) {
                return new int[]{g, rest};
            }
            rest -= children;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return ((long) at[0] << 32) | (at[1] + 1L);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent) : onCreateChildViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int[] at = locate(position);
        final long id = getItemId(position);
        if (at[1] < 0) {
            onBindGroupViewHolder(holder, at[0], expanded.get(at[0]));
            holder.itemView.setOnClickListener(v -> {
                if (list == null || !list.isEnabled() || list.performGroupClick(v, at[0], id)) {
                    return;
                }
                toggleGroup(at[0]);
            });
        } else {
            onBindChildViewHolder(holder, at[0], at[1]);
            holder.itemView.setOnClickListener(v -> {
                if (list != null && list.isEnabled()) {
                    list.performChildClick(v, at[0], at[1], id);
                }
            });
        }
    }
}
