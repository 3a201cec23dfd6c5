/*
 * A category item that inflates its own square layout into itself during construction, so its
 * icon, title and count views exist as soon as the constructor returns. readAttributes then
 * applies the icon and title attributes directly, with no pending step.
 */
package com.ixlalor.filemanager.view.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.view.BaseItemLayout;

public class CategoryItemViewSquare extends BaseItemLayout implements CategoryItemView {

    private ImageView iconView;
    private TextView titleView;
    private TextView countView;

    public CategoryItemViewSquare(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public CategoryItemViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public CategoryItemViewSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategoryItemView, defStyleAttr, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with true makes the inflated views descendants of this view, so the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.la_category_item_view_square, this, true);

        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        countView = findViewById(R.id.count);

        Drawable icon = a.getDrawable(0);
        // A missing icon attribute leaves whatever the layout set. The title is applied even when
        // null, which clears it.
        if (icon != null) {
            setIconDrawable(icon);
        }

        setTitleText(a.getString(2));

        a.recycle();
    }

    @Override
    public void setCountText(CharSequence text) {
        // Unlike the rectangle view, empty text leaves the count view visible but blank.
        countView.setText(text);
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
