/*
 * A card view for an item that lacks a permission. It finds its text, icon and action views when
 * inflated and fills them through setters. bindItem connects the clean view to the action
 * listener, guarded by the card's edit mode. The nested holder forwards edit state to setMode and
 * keeps the bound SmartCard.
 */
package com.ixlalor.smart.widget;

import app.data.CardView;
import app.smart.card.SmartCard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.coreui.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NoPermissionListItemCardView extends ConstraintLayout implements ItemBinder {
    private TextView titleView;
    private TextView infoView;
    private TextView descriptionView;
    private ImageView iconView;
    private TextView cleanView;
    /**
     * Set only by the holder's bindCard.
     */
    private SmartCard cardItem;

    public NoPermissionListItemCardView(@NonNull Context context) {
        super(context);
    }

    public NoPermissionListItemCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NoPermissionListItemCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(SmartCard data, ItemActionListener listener) {
        // If the layout has no clean view, no click action is attached.
        if(cleanView != null) {
            cleanView.setOnClickListener(v -> {
                // The action fires only when the card is not in edit mode and
                // CardView.exitEditMode() returns false.
                if (!data.isInEditMode() && !CardView.exitEditMode()) {
                    listener.onAction(data);
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Title, info and icon use ids from the support core-ui resources, while description and
        // clean use the app's own resources.
        titleView = findViewById(R.id.title);
        infoView = findViewById(R.id.info);
        descriptionView = findViewById(com.ixlalor.filemanager.R.id.description);
        iconView = findViewById(R.id.icon);
        cleanView = findViewById(com.ixlalor.filemanager.R.id.clean);
    }

    public void setDescription(String description) {
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    public void setIcon(Drawable drawable) {
        if (iconView != null) {
            iconView.setImageDrawable(drawable);
        }
    }

    public void setInfo(CharSequence info) {
        // Unlike setDescription and setIcon, this setter and setTitle have no null check, so they
        // need the info and title views to exist after inflation.
        infoView.setText(info);
    }

    /**
     * Does nothing, so edit-state changes from the holder have no visible effect on this card.
     */
    public void setMode(int mode) {
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public static class NoPermissionViewHolder extends CardView.SmartCardViewHolder {
        public final NoPermissionListItemCardView cardView;

        public NoPermissionViewHolder(View view) {
            super(view);
            this.cardView = (NoPermissionListItemCardView) view;
        }

        @Override
        public void setEditState(int state) {
            cardView.setMode(state);
        }

        @Override
        public void bindCard(SmartCard item) {
            // Only stores the card; no click handlers are set here, unlike the parent
            // SimpleCardView holder.
            cardView.cardItem = item;
        }
    }
}
