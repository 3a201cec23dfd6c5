/*
 * Contract for one entry in the card list: its layout style, id, priority and binding, plus a
 * listener for close and click events.
 */
package app.smart.card;

import app.data.CardView.CardViewHolder;

public interface CardItem<T extends CardViewHolder> extends Comparable<CardItem> {

    void setListener(final CardListener listener);

    CardLayout getStyle();

    int getCardId();

    int getPriority();

    void bindViewHolder(T holder);

    public interface CardListener {
        void onCardClose(CardItem card);
        void onCardClick(CardItem card);
    }

}
