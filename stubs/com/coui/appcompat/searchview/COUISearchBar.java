package com.coui.appcompat.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
    private final TextView functionalButton = new TextView(getContext());
    private int searchAnimateType;
    private boolean inputMethodAnimationEnabled = true;
    private boolean behindToolbar;

    {
        setOrientation(HORIZONTAL);
        addView(navigationView);
        addView(searchEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(quickDeleteButton);
        functionalButton.setText(android.R.string.cancel);
        addView(functionalButton);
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

    /** The button at the end of the row (cancel). */
    public TextView getFunctionalButton() {
        return functionalButton;
    }

    /** Whether showing the bar also brings up the soft keyboard. */
    public void setInputMethodAnimationEnabled(boolean enabled) {
        inputMethodAnimationEnabled = enabled;
    }

    /** Shows the bar in the toolbar, focused for input. */
    public void showInToolBar() {
        setVisibility(View.VISIBLE);
        if (inputMethodAnimationEnabled) {
            openSoftInput(true);
        } else {
            searchEditText.requestFocus();
        }
    }

    /** Hides the bar from the toolbar and closes the soft keyboard. */
    public void hideInToolBar() {
        openSoftInput(false);
        searchEditText.clearFocus();
        setVisibility(View.GONE);
    }

    /** Over the toolbar the bar takes all the room the toolbar offers it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (behindToolbar && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Places the bar as the action view of the toolbar's menu item, spread over the toolbar. */
    public void setAtBehindToolBar(ViewGroup toolbar, int gravity, MenuItem menuItem) {
        if (menuItem.getActionView() != this) {
            menuItem.setActionView(this);
        }
        behindToolbar = true;
        setGravity(android.view.Gravity.CENTER_VERTICAL | (gravity & android.view.Gravity.HORIZONTAL_GRAVITY_MASK));
    }
}
