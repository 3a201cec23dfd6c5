package com.coui.appcompat.animation;

import android.view.animation.PathInterpolator;

/**
 * Stand-in for the com.coui widget kit's COUIMoveEaseInterpolator: the kit's curve for moving views, a cubic bezier curve.
 */
public class COUIMoveEaseInterpolator extends PathInterpolator {
    public COUIMoveEaseInterpolator() {
        super(0.3f, 0f, 0.1f, 1f);
    }
}
