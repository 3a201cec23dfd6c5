package com.coui.appcompat.edittext;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the com.coui widget kit's COUIEditText: an AppCompatEditText.
 */
public class COUIEditText extends AppCompatEditText {
    public COUIEditText(Context context) {
        super(context);
    }

    public COUIEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The kit's error-state listener (minified j_2): a = error animation ended, b = error state changed. */
    public interface j_2 {
        void a(boolean z);

        void b(boolean z);
    }

    private j_2 errorStateListener;

    /** Sets the error-state listener (the kit's minified g). */
    public void g(j_2 listener) {
        errorStateListener = listener;
    }

    /** Shows or clears the error state and tells the listener. */
    public void setErrorState(CharSequence message) {
        setError(message);
        if (errorStateListener != null) {
            errorStateListener.b(message != null);
            errorStateListener.a(message != null);
        }
    }
}
