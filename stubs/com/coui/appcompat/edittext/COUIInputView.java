package com.coui.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.text.InputFilter;

/**
 * Stand-in for the com.coui widget kit's COUIInputView: a layout holding one COUIEditText with an optional length limit.
 */
public class COUIInputView extends LinearLayout {
    public COUIInputView(Context context) {
        super(context);
    }

    public COUIInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private COUIEditText editText;
    private int maxCount;

    public COUIEditText getEditText() {
        if (editText == null) {
            editText = new COUIEditText(getContext());
            addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return editText;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
    }

    /** Hides the typed text, as a password field does. */
    public void setEnablePassword(boolean enable) {
        getEditText().setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | (enable ? android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_TEXT_VARIATION_NORMAL));
    }

    /** Shows [message] as the field's error (the kit's minified J). */
    public void J(CharSequence message) {
        getEditText().setErrorState(message);
    }
}
