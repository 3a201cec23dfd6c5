package app.smart.card;

import android.view.ViewGroup;

import app.data.CardView.CardViewHolder;

/** Layout style of the card */
public interface CardLayout {
    /**
     * Must differ between layouts, because CardType.createForType looks a layout up by this id.
     */
    int getTypeId();
    CardViewHolder createViewHolder(ViewGroup parent);
}
