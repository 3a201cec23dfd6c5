package com.coui.responsiveui.config;

/**
 * Stand-in for the com.coui widget kit's UIScreenSize: the window size in dp, which observers may adjust.
 */
public class UIScreenSize {
    private int widthDp;
    private int heightDp;

    public UIScreenSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public void setWidthDp(int widthDp) {
        this.widthDp = widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    public void setHeightDp(int heightDp) {
        this.heightDp = heightDp;
    }

    @Override
    public String toString() {
        return "UIScreenSize{" + widthDp + "x" + heightDp + "}";
    }
}
