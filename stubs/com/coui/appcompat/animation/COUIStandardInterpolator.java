package com.coui.appcompat.animation;

import android.view.animation.PathInterpolator;

/**
 * Stand-in for the com.coui widget kit's COUIStandardInterpolator: the kit's standard curve for appear and disappear animations, a cubic bezier curve.
 */
public class COUIStandardInterpolator extends PathInterpolator {
    public COUIStandardInterpolator() {
        super(0.3f, 0f, 0.1f, 1f);
    }
}
