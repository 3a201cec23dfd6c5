/*
 * Every constructor builds the row in init, and the tip text takes the width left over. The
 * negative button is added before the positive one, so it comes first on the start side.
 */
package com.coui.appcompat.tips.def;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the com.coui widget kit's COUIDefaultTopTips: a row of tips shown at the top of a list
 * (start icon, tip text, then a positive and a negative button).
 */
public class COUIDefaultTopTips extends LinearLayout {
    private ImageView startIcon;
    private TextView tipsText;
    private TextView positiveButton;
    private TextView negativeButton;

    public COUIDefaultTopTips(Context context) {
        super(context);
        init(context);
    }

    public COUIDefaultTopTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public COUIDefaultTopTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        startIcon = new ImageView(context);
        tipsText = new TextView(context);
        positiveButton = new TextView(context);
        negativeButton = new TextView(context);
        addView(startIcon);
        addView(tipsText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(negativeButton);
        addView(positiveButton);
    }

    public void setStartIcon(Drawable drawable) {
        startIcon.setImageDrawable(drawable);
    }

    public void setTipsText(CharSequence text) {
        tipsText.setText(text);
    }

    public void setPositiveButton(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setNegativeButton(CharSequence text) {
        negativeButton.setText(text);
    }

    public void setPositiveButtonListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }
}
