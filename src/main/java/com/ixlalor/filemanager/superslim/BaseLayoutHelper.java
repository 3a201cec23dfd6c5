package com.ixlalor.filemanager.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * Base layout helper used by {@link LayoutManager}.
 */
public abstract class BaseLayoutHelper {


    /**
     * Owning layout manager; every child lookup and view insertion in this class goes through it.
     */
    protected LayoutManager layoutManager;



    /**
     * layout the given child view
     *
     * @param groupStart         group start position
     * @param view               view to lay out
     * @param layoutState        current layout state
     * @param helper             helper for layout
     */
    public abstract int layoutView(int groupStart, View view, LayoutState layoutState,
                                   RecycleHelper helper);

    public abstract int layoutViewReverse(int groupStart, View view, LayoutState layoutState,
                                   RecycleHelper helper);

    /**
     * layout children view at specified position
     *
     * @param position    child view index to be laid out
     * @param layoutState current layout state
     * @param helper      helper for layout
     */
    public abstract int layoutItem(int position, LayoutState layoutState, RecycleHelper helper);

    /**
     * layout range of children views.
     *
     * @param groupStart    group start position
     * @param startPosition start of view to layout
     * @param endPosition   end of view to layout
     * @param layoutState   current layout state
     * @param helper        helper for layout
     */
    public abstract int layoutRange(int groupStart, int startPosition, int endPosition, LayoutState layoutState,

                                    RecycleHelper helper);

    public abstract int fillRangeReverse(int groupStart, int startPosition, int endPosition, LayoutState layoutState,

                                     RecycleHelper helper);

    /**
     * add view to layout flow at specified position
     *
     * @param viewHolder views want to be added
     * @param position   index of view in children
     * @param orientation with which orientation
     * @param helper     helper for layout manager
     * @return add position
     */
    protected int addChildAt(RecycleHelper.ViewHolder viewHolder, int position, LayoutManager.Direction orientation,RecycleHelper helper) {
        // START inserts the view in front of all current children; any other direction appends it
        // after the last one.
        int layoutPos = orientation == LayoutManager.Direction.START ? 0 : layoutManager.getChildCount();

        // The helper is prepared for the adapter position before the view is attached.
        helper.prepareChild(position);

        layoutManager.addView(viewHolder.view,layoutPos);

        return layoutPos;
    }



    /**
     * Base implementation returns the same params object unchanged.
     */
    public LayoutManager.LayoutParams adjustLayoutParams(LayoutManager.LayoutParams lp) {

        return lp;
    }

    public LayoutManager.LayoutParams createLayoutParams(Context c, AttributeSet attrs) {

        return new LayoutManager.LayoutParams(c, attrs);
    }



    /**
     * find view lay the edge of flow, searching backwards through the children
     * that belong to the same group
     *
     * @param headerCount group start position to match
     * @return the last non-header view of the group, or the last matching view checked
     */
    public View findEdgeView(int headerCount) {
        View result = null;
        // Walks from the last child backwards and stops at the first child whose group start
        // differs, so only the trailing run of the group is examined. With no children, or a last
        // child from another group, the result is null.
        for (int i = layoutManager.getChildCount() - 1; i >= 0; i--) {
            View v = layoutManager.getChildAt(i);
            LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) v.getLayoutParams();
            if (headerCount != layoutParams.getFirstPosition()) break;

            result = v;
            if (!layoutParams.isHeader) {// skip header views
                return result;
            }
        }
        // Reached when the trailing run holds only headers; the earliest header checked is
        // returned.
        return result;
    }

    /**
     * find view of range, searching forwards through the children that belong to the same group
     *
     * @param headerCount group start position to match
     * @return the first matching view, or the last matching view checked
     */
    public View findViewOfRange(int headerCount, boolean ignoreUnVisibleView) {
        View target = null;
        int count = layoutManager.getChildCount();
        // Walks from the first child and stops at the first child of another group.
        for (int i = 0; i < count; i++) {
            View v = layoutManager.getChildAt(i);
            LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) v.getLayoutParams();
            if (headerCount != layoutParams.getFirstPosition()) break;
            target = v;

            // Headers are passed over only when ignoreUnVisibleView is set; otherwise the first
            // matching child is returned even if it is a header.
            if (layoutParams.isHeader && ignoreUnVisibleView) {
                continue;
            }
            return target;

        }
        // Reached when the leading run holds only headers, or is null when the first child belongs
        // to another group.
        return target;
    }

    /**
     * walks forward from startIndex until as many flagged positions as the array holds
     * have been passed and returns how many unflagged positions were passed on the way
     *
     * @param startIndex    first position to check
     * @param flaggedArrays flags by position
     * @return number of unflagged positions passed
     */
    public int countFlagged(int startIndex, SparseArray<Boolean> flaggedArrays) {
        int count = 0;

        // Ends only after size() true entries have been passed, so every entry must be true and
        // lie at or after startIndex, or the loop never ends. Example: flags at 2 and 5,
        // startIndex 0: positions 0, 1, 3 and 4 are unflagged, result 4. An empty array gives 0.
        for (int j = 0; j < flaggedArrays.size(); ) {
            Boolean flagged = flaggedArrays.get(startIndex, false);
            if (flagged) {
                j++;
            } else {
                count++;
            }
            startIndex++;
        }

        return count;
    }

    public int countFlaggedReverse(int startIndex, SparseArray<Boolean> flaggedArrays) {
        int count = 0;

        // Same walk as countFlagged going downwards; every entry must be true and lie at or below
        // startIndex.
        for (int j = 0; j < flaggedArrays.size(); ) {
            Boolean flagged = flaggedArrays.get(startIndex, false);
            if (flagged) {
                j++;
            } else {
                count++;
            }
            startIndex--;
        }

        return count;
    }
    public int findDecoratedBottom(int headerCount, int index, int defValue) {
        // index must be a valid child index. Returns the bottom of the nearest non-header child at
        // or before index in the same group, or defValue once another group or the first child is
        // passed.
        for (int i = index; i >= 0; i--) {
            View v = layoutManager.getChildAt(i);
            LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) v.getLayoutParams();
            if (layoutParams.getFirstPosition() != headerCount) break;
            if (!layoutParams.isHeader) {
                return layoutManager.getDecoratedBottom(v);
            }
        }
        return defValue;
    }

    public int findDecoratedTop(int headerCount, int index, int defValue) {
        // Mirror of findDecoratedBottom, searching forwards for the top edge.
        for (int i = index; i < layoutManager.getChildCount(); i++) {
            View v = layoutManager.getChildAt(i);
            LayoutManager.LayoutParams layoutParams = (LayoutManager.LayoutParams) v.getLayoutParams();
            if (layoutParams.getFirstPosition() != headerCount) break;
            if (!layoutParams.isHeader) {
                return layoutManager.getDecoratedTop(v);
            }
        }
        return defValue;
    }

    /**
     * Base implementation ignores the given state and returns this.
     */
    public BaseLayoutHelper withConfig(LayoutState layoutConfig){
        return this;
    }



    public BaseLayoutHelper(LayoutManager layoutManager){
        this.layoutManager = layoutManager;
    }



}
