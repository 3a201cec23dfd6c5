/*
 * LinearLayout card with the three standard view constructors. onFinishInflate looks up the words
 * TextView into a local variable only. The nested holder casts its item view, so that view must be
 * a SpeakerCardView or construction throws ClassCastException.
 */
package com.ixlalor.smart.widget;

import app.data.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;

public class SpeakerCardView extends LinearLayout {

    public SpeakerCardView(@NonNull Context context) {
        super(context);
    }

    public SpeakerCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeakerCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView textView = findViewById(R.id.words);
    }


    public static class SpeakerViewHolder extends CardView.CardViewHolder {

        public SpeakerViewHolder(View itemView) {
            super(itemView);
            SpeakerCardView cardView = (SpeakerCardView) itemView;
        }

    }
}
