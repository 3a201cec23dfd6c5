package com.coui.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the com.coui widget kit's COUIInstallLoadProgress: a download/install button: a horizontal progress with a state and a text.
 */
public class COUIInstallLoadProgress extends ProgressBar {
    public COUIInstallLoadProgress(Context context) {
        super(context);
    }

    public COUIInstallLoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIInstallLoadProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int state;
    /**
     * Stored and set as content description but never drawn here, unlike the kit's button.
     */
    private CharSequence text;
    private int touchModeWidth;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
        setContentDescription(text);
        invalidate();
    }

    public void setTouchModeWidth(int width) {
        touchModeWidth = width;
    }
}
