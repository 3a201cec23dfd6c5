/*
 * A constraint-layout category item that finds its icon, title and count views among its inflated
 * children in onFinishInflate. Each constructor reads the icon and title from XML attributes but
 * holds them as pending values until those views exist; they are then applied once and cleared.
 * The setters write straight to the child views, so none may be called before onFinishInflate.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;

public class CategoryItemViewRectangle extends ConstraintLayout implements CategoryItemView {

    private ImageView iconView;
    private TextView titleView;
    private TextView countView;

    private Drawable pendingIcon;
    private String pendingTitle;

    public CategoryItemViewRectangle(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public CategoryItemViewRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public CategoryItemViewRectangle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 is read as the icon drawable and index 2 as the title. Either is null when its
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategoryItemView, defStyleAttr, 0);
        pendingIcon = a.getDrawable(0);
        pendingTitle = a.getString(2);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are only attached by now, so the views are looked up here
        // rather than in the constructors.
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        countView = findViewById(R.id.count);

        if (pendingIcon != null) {
            setIconDrawable(pendingIcon);
            pendingIcon = null;
        }
        if (pendingTitle != null) {
            setTitleText(pendingTitle);
            pendingTitle = null;
        }
    }

    @Override
    public void setCountText(CharSequence text) {
        // A null or empty count hides the count view entirely, and any other text shows it.
        if (TextUtils.isEmpty(text)) {
            countView.setVisibility(GONE);
        } else {
            countView.setText(text);
            countView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setIconColor(int resId) {
        iconView.setImageTintList(getContext().getColorStateList(resId));
    }

    public void setIconDrawable(@Nullable Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    @Override
    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    @Override
    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }
}
