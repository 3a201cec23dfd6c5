/*
 * A STATISTICS-style card with fixed id 0, the lowest shown, so compareTo puts it first; binding
 * sets nothing on the holder.
 */
package app.smart.card;

import com.ixlalor.smart.widget.StatisticsCardView;

public class StatisticsCard extends AbstractCard<StatisticsCardView.StatisticsViewHolder> {
    @Override
    public void bindViewHolder(StatisticsCardView.StatisticsViewHolder target) {
    }

    @Override
    public CardLayout getStyle() {
        return CardType.STATISTICS;
    }

    @Override
    public int getCardId() {
        return 0;
    }
}
