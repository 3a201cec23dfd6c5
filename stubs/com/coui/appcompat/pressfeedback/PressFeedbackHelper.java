package com.coui.appcompat.pressfeedback;

import android.view.View;

/**
 * Stand-in for the com.coui widget kit's press-feedback helper: scales the view down while it is pressed and
 * back to its size on release.
 */
public class PressFeedbackHelper {
    private static final float PRESSED_SCALE = 0.92f;
    private static final long DURATION_MS = 200L;

    private final View mView;

    public PressFeedbackHelper(View view, int type) {
        mView = view;
    }

    public void executeFeedback(boolean pressed) {
        float scale = pressed ? PRESSED_SCALE : 1f;
        mView.animate().cancel();
        mView.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
    }
}
