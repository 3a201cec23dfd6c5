/*
 * LinearLayout card with the three standard view constructors and no behavior of its own. Its
 * nested holder passes the item view to CardView.CardViewHolder without a cast, so any view type
 * is accepted.
 */
package com.ixlalor.smart.widget;

import app.data.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class VeryCleanCardView extends LinearLayout {

    public VeryCleanCardView(@NonNull Context context) {
        super(context);
    }

    public VeryCleanCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VeryCleanCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public static class VeryCleanViewHolder extends CardView.CardViewHolder {

        public VeryCleanViewHolder(View itemView) {
            super(itemView);
        }

    }
}
