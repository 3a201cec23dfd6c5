/*
 * A card view with a title, info, description and close button, and a holder that binds a
 * SmartCard to it. bindItem makes a tap on the card run the action unless edit mode intervenes. A
 * long press from the holder puts the card into mode 1, and setMode shows the close button in any
 * mode but 0. The close button tells the bound card it has changed.
 */
package com.ixlalor.smart.widget;

import app.data.CardView;
import app.smart.card.SmartCard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.coreui.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixlalor.lib.widget.card.BaseCardView;

public class SimpleCardView extends BaseCardView implements ItemBinder {
    private TextView titleView;
    private TextView infoView;
    private ImageButton closeButton;
    private TextView descriptionView;
    /**
     * Set by the holder's bindCard and read by the close button's click handler.
     */
    private SmartCard cardItem;

    public SimpleCardView(@NonNull Context context) {
        super(context);
    }

    public SimpleCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(SmartCard data, ItemActionListener listener) {
        // The whole card is the click target. The action runs only when the card is not in edit
        // mode and CardView.exitEditMode() returns false.
        setOnClickListener(v -> {
            if (!data.isInEditMode() && !CardView.exitEditMode()) {
                listener.onAction(data);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        infoView = findViewById(R.id.info);
        closeButton = findViewById(com.ixlalor.filemanager.R.id.close);
        descriptionView = findViewById(com.ixlalor.filemanager.R.id.description);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * Intentionally empty here; this card shows no icon.
     */
    public void setIcon(Drawable drawable) {

    }

    public void setInfo(CharSequence info) {
        infoView.setText(info);
    }

    public void setMode(int mode) {
        // Hidden in mode 0 and shown in any other mode. The click handler is replaced on every
        // call.
        closeButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        closeButton.setOnClickListener(v -> {
            // Without a bound card, a close click does nothing.
            if (cardItem != null) {
                cardItem.notifyCardChanged();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public static class SimpleCardViewHolder extends CardView.SmartCardViewHolder {
        public final SimpleCardView cardView;

        public SimpleCardViewHolder(View view) {
            super(view);
            cardView = (SimpleCardView) view;
        }

        @Override
        public void setEditState(int editState) {
            // The edit state is passed straight through as the card's mode.
            cardView.setMode(editState);
        }

        @Override
        public void bindCard(SmartCard item) {
            cardView.cardItem = item;
            cardView.setOnLongClickListener(v -> {
                // A long press outside edit mode leaves any other edit mode, switches this card to
                // mode 1 and consumes the event. When the card is already in edit mode, the press
                // is not consumed.
                if (!item.isInEditMode()) {
                    CardView.exitEditMode();
                    item.setMode(1);
                    return true;
                }
                return false;
            });
        }
    }
}
