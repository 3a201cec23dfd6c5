package com.coui.appcompat.rotateview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the com.coui widget kit's COUIRotateView: an arrow image that turns half round when expanded.
 */
public class COUIRotateView extends AppCompatImageView {
    public COUIRotateView(Context context) {
        super(context);
    }

    public COUIRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean expanded;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        setRotation(expanded ? 180f : 0f);
    }

    public void startExpandAnimation() {
        expanded = true;
        animate().rotation(180f).start();
    }

    public void startCollapseAnimation() {
        expanded = false;
        animate().rotation(0f).start();
    }
}
