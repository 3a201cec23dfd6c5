/*
 * Keeps the PIN being typed in a buffer and draws one centred dot per digit. inputDigit and
 * deleteLastChar change the buffer, redraw and pass the whole new text to the listener. clearText
 * empties it and tells the listener only on request.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The PIN being typed on the number pad: drawn as one dot per digit, handed to its listener on
 * every change.
 */
public class PasswordTextViewForPin extends View {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    /**
     * inputDigit sets no length limit; the activity using this view decides when the PIN is
     * complete.
     */
    private final StringBuilder pin = new StringBuilder();

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextChangeListener listener;

    public PasswordTextViewForPin(Context context) {
        super(context);
    }

    public PasswordTextViewForPin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextChangeListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void inputDigit(char digit) {
        pin.append(digit);
        changed();
    }

    public void deleteLastChar() {
        // Deleting from an empty PIN neither redraws nor notifies.
        if (pin.length() > 0) {
            pin.setLength(pin.length() - 1);
            changed();
        }
    }

    /** Empties the PIN; the listener hears of it only when asked to. */
    public void clearText(boolean notifyListener) {
        pin.setLength(0);
        invalidate();
        if (notifyListener && listener != null) {
            listener.onTextChanged("");
        }
    }

    public String getText() {
        return pin.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getResources().getDisplayMetrics().density * 6;
        float step = radius * 4;
        // The dots are centred. With density 2, radius is 12 and step 48; three digits in a view
        // 300 wide start at 150 - 48, so the dots sit at 102, 150 and 198.
        float start = getWidth() / 2f - step * (pin.length() - 1) / 2f;
        for (int i = 0; i < pin.length(); i++) {
            canvas.drawCircle(start + i * step, getHeight() / 2f, radius, dotPaint);
        }
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onTextChanged(pin.toString());
        }
    }
}
