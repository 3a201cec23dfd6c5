package com.coui.appcompat.input;

import android.content.Context;
import android.util.AttributeSet;
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout;

/**
 * Stand-in for the com.coui widget kit's COUIInputListSelectedItemLayout: an input list item layout.
 */
public class COUIInputListSelectedItemLayout extends COUICardListSelectedItemLayout {
    public COUIInputListSelectedItemLayout(Context context) {
        super(context);
    }

    public COUIInputListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIInputListSelectedItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
