package com.coui.responsiveui.config;

/**
 * Stand-in for the com.coui widget kit's UIConfig: the window description the responsive layouts read: fold status, size class and size in dp.
 */
public class UIConfig {
    public enum Status { FOLD, UNFOLD, UNKNOWN }

    public enum WindowType { SMALL, MEDIUM, LARGE }

    private final Status status;
    private final WindowType windowType;
    private final int widthDp;
    private final int heightDp;

    public UIConfig(Status status, WindowType windowType, int widthDp, int heightDp) {
        this.status = status;
        this.windowType = windowType;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public Status getStatus() {
        return status;
    }

    public WindowType getWindowType() {
        return windowType;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    /** Size class by width: under 600dp small, under 840dp medium, else large. */
    public static WindowType windowTypeOf(int widthDp) {
        if (widthDp < 600) {
            return WindowType.SMALL;
        }
        return widthDp < 840 ? WindowType.MEDIUM : WindowType.LARGE;
    }
}
