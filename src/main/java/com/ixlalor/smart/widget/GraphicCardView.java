/*
 * A SimpleCardView subclass with a matching view holder. It keeps all of the parent's binding and
 * edit-mode behaviour and only adds constructors and the inflate and holder hooks.
 */
package com.ixlalor.smart.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.filemanager.R;

public class GraphicCardView extends SimpleCardView {
    public GraphicCardView(@NonNull Context context) {
        super(context);
    }

    public GraphicCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphicCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs a child with id photos in the inflated layout.
        SquareNestLayout photos = findViewById(R.id.photos);

    }

    public static class GraphicCardViewHolder extends SimpleCardView.SimpleCardViewHolder {
        public GraphicCardViewHolder(View view) {
            super(view);
            // The cast requires the holder's view to be a GraphicCardView; any other view throws
            // ClassCastException.
            GraphicCardView cardView = (GraphicCardView)view;

        }
    }

}
