package com.coui.appcompat.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the com.coui widget kit's COUICompProgressIndicator: a spinning progress indicator with a line of tips under it.
 */
public class COUICompProgressIndicator extends FrameLayout {
    public COUICompProgressIndicator(Context context) {
        super(context);
    }

    public COUICompProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICompProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final ProgressBar progressBar = new ProgressBar(getContext());
    private final TextView tipsView = new TextView(getContext());

    {
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void setLoadingTips(CharSequence tips) {
        tipsView.setText(tips);
    }

    public void setLoadingTips(int resId) {
        tipsView.setText(resId);
    }
}
