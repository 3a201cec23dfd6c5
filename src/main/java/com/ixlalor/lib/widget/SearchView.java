package com.ixlalor.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.ixlalor.filemanager.R;

import android.util.AttributeSet;

/**
 * The widget kit's search field.
 */
public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
        nameTextField();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameTextField();
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        nameTextField();
    }

    /** The kit's text field answers to the kit's id (R.id.search_src_text), as its screens look it up. */
    private void nameTextField() {
        View field = findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
        if (field != null) {
            field.setId(R.id.search_src_text);
        }
    }
}
