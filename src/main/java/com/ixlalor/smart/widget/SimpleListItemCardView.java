/*
 * List-row card that shows a title, info text, an icon, a recommend marker and an optional clean
 * button for a SmartCard. Child views are looked up once in onFinishInflate, and the setters then
 * update them. bindItem routes clicks on the row and on the clean button to an ItemActionListener
 * unless edit mode blocks them. The nested view holder wraps an inflated instance for the card
 * list.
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

/**
 * List item card view
 */
public class SimpleListItemCardView extends ConstraintLayout implements ItemBinder {

    private View recommendView;
    private ImageView iconView;
    private TextView cleanView;
    private TextView titleView;
    private TextView infoView;

    /**
     * Set only by the view holder's bindCard.
     */
    private SmartCard item;

    public SimpleListItemCardView(@NonNull Context context) {
        super(context);
    }

    public SimpleListItemCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleListItemCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener runs only when the item is not in edit mode and CardView.exitEditMode() returns
     * false; otherwise the click is dropped.
     */
    private void notifyItemClicked(SmartCard item, ItemActionListener listener) {
        if (!item.isInEditMode() && !CardView.exitEditMode()) {
            listener.onAction(item);
        }
    }

    @Override
    public void bindItem(final SmartCard item, final ItemActionListener listener) {
        this.setOnClickListener(v -> notifyItemClicked(item, listener));
        if (cleanView!=null){
            this.cleanView.setOnClickListener(v -> notifyItemClicked(item, listener));
        }

    }

    /**
     * Replaces the clean button's listener from bindItem with one that skips the edit-mode check.
     * It must therefore be called after bindItem to take effect.
     */
    public void bindCleanClick(final SmartCard item, final ItemActionListener listener) {
        if (cleanView!=null){
            this.cleanView.setOnClickListener(v -> listener.onAction(item));
        }

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Title, info and icon use support-library ids, while recommend and clean use app ids.
        // Only icon and clean are null-checked later, so layouts must provide title, info and
        // recommend.
        this.titleView = (TextView) findViewById(R.id.title);
        this.recommendView = findViewById(com.ixlalor.filemanager.R.id.recommend);
        this.infoView = (TextView) findViewById(R.id.info);
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.cleanView = (TextView) findViewById(com.ixlalor.filemanager.R.id.clean);
    }

    public void setDescription(String text) {
    }

    public void setIcon(Drawable icon) {
        if (iconView != null) {
            iconView.setImageDrawable(icon);
        }
    }

    public void setInfo(CharSequence info) {
        infoView.setText(info);
    }

    public void setMode(int mode) {
    }

    public void setRecommendVisibility(int visibility) {
        recommendView.setVisibility(visibility);
        if (cleanView!=null){
            // A visible recommend marker switches the button to the clean-immediately label; any
            // other visibility restores the plain clean label.
            cleanView.setText(visibility==View.VISIBLE?com.ixlalor.filemanager.R.string.smart_button_clean_immediately:com.ixlalor.filemanager.R.string.smart_button_clean);
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        // Setting a title also hides the marker, so callers that want it shown must call
        // setRecommendVisibility afterwards.
        setRecommendVisibility(View.GONE);
    }

    public static class SimpleListItemViewHolder extends CardView.SmartCardViewHolder {

        public final SimpleListItemCardView cardView;

        public SimpleListItemViewHolder(View itemView) {
            super(itemView);
            // The cast requires the inflated item view to be a SimpleListItemCardView.
            this.cardView = (SimpleListItemCardView) itemView;
        }

        @Override
        public void setEditState(int mode) {
            this.cardView.setMode(mode);
        }

        @Override
        public void bindCard(SmartCard item) {
            this.cardView.item = item;
        }

    }
}
