/*
 * Shows a row of PASSWORD_LENGTH dots, as many filled as there are password characters. It starts
 * all empty and redraws whenever the attached PasswordController reports a new length.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DotsContainer extends LinearLayout {

    private Context mContext;
    private PasswordController mPasswordController;

    public DotsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initialize();
    }

    private void addDots(int dotsFilled) {
        // Every change rebuilds the whole row. With length 6 and 2 filled, two filled dots are
        // followed by four empty ones.
        removeAllViews();
        for (int i = 0; i < PasswordController.PASSWORD_LENGTH; i++) {
            DotView dotView = new DotView(mContext, i < dotsFilled);
            addView(dotView);
        }
    }

    private void initialize() {
        addDots(0);
    }

    public void setPasswordController(PasswordController listener) {
        this.mPasswordController = listener;
        // The listener holds this container only weakly; once the container is collected, the
        // listener stays registered but does nothing.
        this.mPasswordController.addListener(new MyPasswordListener(this));
    }

    private void onValueChange(int dotsFilled) {
        addDots(dotsFilled);
    }

    private static class MyPasswordListener extends PasswordController.PasswordListenerBase<DotsContainer> {

        public MyPasswordListener(DotsContainer owner) {
            super(owner);
        }

        @Override
        public void onValueChange(int dotsFilled) {
            if (isActive()) {
                getOwner().onValueChange(dotsFilled);
            }
        }

    }

}
