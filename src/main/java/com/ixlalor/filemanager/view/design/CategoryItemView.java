/*
 * Setters shared by the category item views, so callers can fill either shape the same way.
 */
package com.ixlalor.filemanager.view.design;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;

public interface CategoryItemView {
    void setOnClickListener(@Nullable View.OnClickListener listener);
    void setCountText(CharSequence text);
    /**
     * Takes a color resource id, not a color value.
     */
    void setIconColor(@ColorRes int resId);
    void setIconResource(@DrawableRes int resId);
    void setTitleText(CharSequence text);
}
