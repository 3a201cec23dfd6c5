package com.coui.appcompat.cardlist;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the com.coui widget kit's COUICardListHelper: where an item sits in a card group
 * (alone, first, middle, last), recorded on the item view for its background.
 */
public final class COUICardListHelper {
    public static final int NONE = 0;
    public static final int HEAD = 1;
    public static final int MIDDLE = 2;
    public static final int TAIL = 3;
    public static final int FULL = 4;

    private static final Map<View, Integer> POSITIONS = new WeakHashMap<>();

    private COUICardListHelper() {
    }

    public static int getPositionInGroup(int count, int position) {
        if (count <= 0 || position < 0 || position >= count) {
            return NONE;
        }
        if (count == 1) {
            return FULL;
        }
        if (position == 0) {
            return HEAD;
        }
        return position == count - 1 ? TAIL : MIDDLE;
    }

    /** Records the item view's group position, which the kit draws its card background from. */
    public static synchronized void setItemCardBackground(View view, int positionInGroup) {
        POSITIONS.put(view, positionInGroup);
    }

    public static synchronized int getItemCardPosition(View view) {
        Integer position = POSITIONS.get(view);
        return position == null ? NONE : position;
    }
}
