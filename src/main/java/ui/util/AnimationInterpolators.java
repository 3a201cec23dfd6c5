package ui.util;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/** The curves the bottom bar slides with: SHOW brings it in, HIDE takes it out. */
public final class AnimationInterpolators {
    public static final Interpolator SHOW_INTERPOLATOR = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);
    public static final Interpolator HIDE_INTERPOLATOR = new PathInterpolator(0.4f, 0.0f, 1.0f, 1.0f);

    private AnimationInterpolators() {
    }
}
