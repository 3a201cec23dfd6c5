/*
 * A photo thumbnail with a check box that can be selected only in edit mode. Selecting it shrinks
 * the photo to 60% and ticks the box; leaving edit mode clears the selection without animation and
 * hides the box.
 */
package com.ixlalor.smart.widget;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPCheckBox;

public class ScreenshotView extends ConstraintLayout {
    private ImageView photoView;
    private OPCheckBox checkBox;
    private boolean checked = false;
    private boolean inEditMode = false;

    public ScreenshotView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCheckedAnimated(boolean checked, boolean update) {
        // Ignored outside edit mode or when the value does not change, so the box and the scale
        // never get out of step.
        if (inEditMode && this.checked != checked) {
            if (update) {
                // Animates over 150 ms when update is true; otherwise the scale is applied at
                // once.
                photoView.animate().scaleX(checked ? 0.6f : 1f).scaleY(checked ? 0.6f : 1f).setDuration(150);
            } else {
                photoView.setScaleX(checked ? 0.6f : 1f);
                photoView.setScaleY(checked ? 0.6f : 1f);
            }
            this.checked = checked;
            checkBox.setChecked(checked);
        }
    }

    public ImageView getImageView() {
        return photoView;
    }

    @Override
    public boolean isInEditMode() {
        return inEditMode;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The setters use these views, so they must not be called before inflation finishes.
        photoView = findViewById(R.id.photo);
        checkBox = findViewById(R.id.checkBox);
    }

    public void setChecked(boolean checked) {
        setCheckedAnimated(checked, true);
    }

    public void setInEditMode(boolean editing) {
        if (!editing) {
            // Must run while inEditMode is still true, because setCheckedAnimated ignores calls
            // outside edit mode.
            setCheckedAnimated(false, false);
        }
        inEditMode = editing;
        checkBox.setVisibility(editing ? VISIBLE : GONE);
    }
}
