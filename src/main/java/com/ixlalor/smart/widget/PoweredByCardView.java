/*
 * A text view used as a card, with a view holder that adds nothing to CardView.CardViewHolder.
 */
package com.ixlalor.smart.widget;

import app.data.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class PoweredByCardView extends AppCompatTextView {
    public PoweredByCardView(@NonNull Context context) {
        super(context);
    }

    public PoweredByCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PoweredByCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class PoweredByCardViewHolder extends CardView.CardViewHolder {

        public PoweredByCardViewHolder(View view) {
            super(view);
        }
    }
}
