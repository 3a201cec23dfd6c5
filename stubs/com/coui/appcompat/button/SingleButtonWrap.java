package com.coui.appcompat.button;

import android.view.View;

/**
 * Stand-in for the com.coui widget kit's SingleButtonWrap: keeps a panel's single button at the
 * kit's width for its type; here it holds the button until released.
 */
public class SingleButtonWrap {
    private View button;
    private final int type;

    public SingleButtonWrap(View button, int type) {
        this.button = button;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Lets go of the button (the kit stops following its layout). */
    public void release() {
        button = null;
    }
}
