/*
 * A square keypad key that shows one digit and passes taps to whichever controller is attached.
 * The digit is read from the NumPadKey styled attribute (default -1) before setupView inflates the
 * key layout, so the label and the measured text height match that digit. A click sends the digit
 * to PasswordTextViewForPin as a char if one is set, otherwise to PasswordController as a string,
 * then gives haptic feedback. onMeasure forces the height to equal the width, and onLayout centres
 * the digit inside the key.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.HiddenApiCompat;

public class OPNumPadKey extends ViewGroup {

    /** Digit of this key, read from the NumPadKey attributes; -1 by default */
    private int digit = -1;
    /**
     * When both controllers are set, the click handlers use this one first and ignore
     * keyController.
     */
    private PasswordTextViewForPin passwordController;
    private PasswordController keyController;
    private Context context;
    private TextView digitText;
    private int textHeight;
    private float textSize;
    private Paint paint;

    public OPNumPadKey(Context context) {
        this(context,null);
    }

    public OPNumPadKey(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * readAttributes must run before setupView, because setupView writes the digit into the label.
     */
    public OPNumPadKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        readAttributes(context, attrs);
        setupView(context);
    }

    /**
     * The flags bypass both the view and the system haptic settings, so isHapticEnabled is the
     * only check.
     */
    private void performHaptic() {
        if(isHapticEnabled(context)) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void setupView(Context context) {
        LayoutInflater li = LayoutInflater.from(context);

        li.inflate(R.layout.la_safebox_keyguard_numkey,this,true);
        digitText = findViewById(R.id.digit_text);

        digitText.setText(Integer.toString(digit));
        textSize = digitText.getTextSize();
        paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full glyph line height. onLayout uses
        // this value instead of the child's measured height.
        textHeight = (int) (metrics.descent - metrics.ascent);

        setBackground(context.getDrawable(R.drawable.dr_password_ripple));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.NumPadKey);
        try {
            digit = a.getInt(0, digit);
        } finally {
            a.recycle();
        }
        // This listener is the default; setupState later replaces or removes it. With the default
        // digit -1, charAt(0) sends '-'.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(passwordController != null) {
                    passwordController.inputDigit(Integer.toString(digit).charAt(0));
                    performHaptic();
                } else if (keyController != null) {
                    keyController.appendKey(Integer.toString(digit));
                    performHaptic();
                }
            }
        });
    }

    private static boolean isHapticEnabled(Context context) {
        return HiddenApiCompat.isHapticFeedbackEnabled(context.getContentResolver());
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Centres the label. For example, a 200-wide key with an 80-high text line and a 40-wide label
     * lays it out at x 80 and y 60.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = getHeight();
        final int width = getWidth();
        final int startY = (height / 2) - (textHeight / 2);
        final int startX = (width / 2) - (digitText.getMeasuredWidth()/2);

        digitText.layout(startX, startY, startX + digitText.getMeasuredWidth(),startY + textHeight);
    }

    /**
     * Both the key and its children get an exact height spec equal to the width, so a 300-wide key
     * is 300 tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.EXACTLY;

        // Height follows the width so the key stays square
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize,widthMode);
        super.onMeasure(widthMeasureSpec,childHeightMeasureSpec);
        measureChildren(widthMeasureSpec,childHeightMeasureSpec);
    }

    public void setPasswordController(PasswordTextViewForPin controller) {
        this.passwordController = controller;
    }

    /**
     * This overload takes a PasswordController and sets keyController, not passwordController.
     */
    public void setPasswordController(PasswordController controller) {
        this.keyController = controller;
    }

    /**
     * Passing false installs a null listener, so taps do nothing until it is called with true.
     */
    public void setupState(boolean inputEnable) {
        OnClickListener clickListener = null;
        if(inputEnable) {
            clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(passwordController != null) {
                        passwordController.inputDigit(Integer.toString(digit).charAt(0));
                        performHaptic();
                    } else if (keyController != null) {
                        keyController.appendKey(Integer.toString(digit));
                        performHaptic();
                    }
                }
            };
        }
        setOnClickListener(clickListener);
    }

}
