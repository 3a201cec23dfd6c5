package com.coui.appcompat.clickablespan;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;

/**
 * Stand-in for the com.coui widget kit's COUIClickableSpan: a link in the theme's accent colour,
 * without an underline. A click goes to the link click listener; subclasses may handle it instead.
 */
public class COUIClickableSpan extends ClickableSpan {
    /** What a click on the link does. */
    public interface LinkClickListener {
        void onClick();
    }

    private final int mLinkColor;
    private LinkClickListener mListener;

    public COUIClickableSpan(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        mLinkColor = value.data;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor);
        ds.setUnderlineText(false);
    }
}
