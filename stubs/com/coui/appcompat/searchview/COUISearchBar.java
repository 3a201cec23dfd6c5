package com.coui.appcompat.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Stand-in for the com.coui widget kit's COUISearchBar: a search row: navigation icon, edit text and a quick delete button.
 */
public class COUISearchBar extends LinearLayout {
    public COUISearchBar(Context context) {
        super(context);
    }

    public COUISearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final ImageView navigationView = new ImageView(getContext());
    private final EditText searchEditText = new EditText(getContext());
    private final ImageView quickDeleteButton = new ImageView(getContext());
    private int searchAnimateType;

    {
        setOrientation(HORIZONTAL);
        addView(navigationView);
        addView(searchEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(quickDeleteButton);
        quickDeleteButton.setOnClickListener(v -> searchEditText.setText(""));
    }

    /** Shrinks the bar from its top edge to the given fraction of its height (1 is full size). */
    public void setSearchViewAnimateHeightPercent(float percent) {
        setPivotY(0f);
        setScaleY(percent);
        setAlpha(percent);
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public ImageView getQuickDeleteButton() {
        return quickDeleteButton;
    }

    public ImageView getNavigationView() {
        return navigationView;
    }

    public void setNavigationViewDrawable(Drawable drawable) {
        navigationView.setImageDrawable(drawable);
    }

    public void setSearchAnimateType(int type) {
        searchAnimateType = type;
    }

    public int getSearchAnimateType() {
        return searchAnimateType;
    }

    public void openSoftInput(boolean open) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            searchEditText.requestFocus();
            imm.showSoftInput(searchEditText, 0);
        } else {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }
}
