package com.coui.appcompat.clickablespan;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for the com.coui widget kit's COUIClickableSpan: a link in the theme's accent colour,
 * without an underline; subclasses say what a click does.
 */
public abstract class COUIClickableSpan extends ClickableSpan {
    private final int mLinkColor;

    public COUIClickableSpan(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        mLinkColor = value.data;
    }

    /** The kit's own click handling adds nothing; subclasses do the work and may call this first. */
    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.setUnderlineText(false);
    }
}
