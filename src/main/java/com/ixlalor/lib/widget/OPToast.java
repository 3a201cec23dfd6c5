package com.ixlalor.lib.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * The widget kit's toast: a plain toast with the application context, so a toast shown as a
 * screen closes does not hold the screen.
 */
public class OPToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }
}
