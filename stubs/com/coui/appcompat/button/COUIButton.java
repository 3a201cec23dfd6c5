package com.coui.appcompat.button;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatButton;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the com.coui widget kit's COUIButton: an AppCompatButton whose text and drawables can be tinted with one colour.
 */
public class COUIButton extends AppCompatButton {
    public COUIButton(Context context) {
        super(context);
    }

    public COUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableColor(int color) {
        setTextColor(color);
        for (Drawable d : getCompoundDrawablesRelative()) {
            if (d != null) {
                d.mutate().setTint(color);
            }
        }
    }
}
