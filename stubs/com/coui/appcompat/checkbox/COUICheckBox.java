package com.coui.appcompat.checkbox;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Stand-in for the com.coui widget kit's COUICheckBox: a check box with three states: none, part and all selected.
 */
public class COUICheckBox extends AppCompatCheckBox {
    public COUICheckBox(Context context) {
        super(context);
    }

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static final int SELECT_NONE = 0;
    public static final int SELECT_PART = 1;
    public static final int SELECT_ALL = 2;

    private int state = SELECT_NONE;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        setChecked(state == SELECT_ALL);
    }
}
