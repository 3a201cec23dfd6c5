package com.coui.appcompat.animation;

import android.view.animation.PathInterpolator;

/**
 * Stand-in for the com.coui widget kit's COUIEaseInterpolator: the kit's ease curve for width and slide changes, a cubic bezier curve.
 */
public class COUIEaseInterpolator extends PathInterpolator {
    public COUIEaseInterpolator() {
        super(0.3f, 0f, 0.1f, 1f);
    }
}
