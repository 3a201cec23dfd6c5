package com.velvatra.common;

/**
 * Animation resource ids the screens pass to overridePendingTransition.
 */
public abstract class AnimResIds {
    /** The page behind a screen opened over it shrinks slightly and fades out. */
    public static int app_zoom_fade_exit = R.anim.app_zoom_fade_exit;
}
