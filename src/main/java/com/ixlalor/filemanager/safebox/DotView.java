/*
 * A small view for one password position, drawn with the filled or the empty dot drawable and
 * sized for placement in a LinearLayout row.
 */
package com.ixlalor.filemanager.safebox;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlalor.filemanager.R;

public class DotView extends View {

    public DotView(Context context, boolean isFilled) {
        super(context);
        setBackground(isFilled);
        setLayoutParameters();
    }

    private void setLayoutParameters() {
        // A 30 by 30 pixel dot with 24 pixel margins on left and right; these params apply only
        // inside a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
        layoutParams.setMargins(24, 0, 24, 0);
        setLayoutParams(layoutParams);
    }

    private void setBackground(boolean isFilled) {
        if (isFilled) {
            setBackgroundResource(R.drawable.dr_dot_filled);
        } else {
            setBackgroundResource(R.drawable.dr_dot_empty);
        }
    }
}
