package expandable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the widget kit's expandable list on a RecyclerView: groups that open on a click to
 * show their children, with group and child click listeners as ExpandableListView has them.
 */
public class ExpandableRecyclerView extends RecyclerView {
    public interface OnGroupClickListener {
        /** True consumes the click; false lets the group open or close. */
        boolean onGroupClick(ExpandableRecyclerView parent, View v, int groupPosition, long id);
    }

    public interface OnChildClickListener {
        boolean onChildClick(ExpandableRecyclerView parent, View v, int groupPosition, int childPosition, long id);
    }

    private OnGroupClickListener groupClickListener;
    private OnChildClickListener childClickListener;

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(ExpandableRecyclerAdapter adapter) {
        adapter.attach(this);
        super.setAdapter(adapter);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        groupClickListener = listener;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        childClickListener = listener;
    }

    boolean performGroupClick(View v, int groupPosition, long id) {
        return groupClickListener != null && groupClickListener.onGroupClick(this, v, groupPosition, id);
    }

    boolean performChildClick(View v, int groupPosition, int childPosition, long id) {
        return childClickListener != null && childClickListener.onChildClick(this, v, groupPosition, childPosition, id);
    }
}
