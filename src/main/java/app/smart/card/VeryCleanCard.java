/*
 * A VERY_CLEAN-style card with fixed id 1, so compareTo orders it right after id 0; binding leaves
 * the holder unchanged.
 */
package app.smart.card;

import com.ixlalor.smart.widget.VeryCleanCardView;

public class VeryCleanCard extends AbstractCard<VeryCleanCardView.VeryCleanViewHolder> {

    @Override
    public void bindViewHolder(VeryCleanCardView.VeryCleanViewHolder target) {
    }

    @Override
    public CardLayout getStyle() {
        return CardType.VERY_CLEAN;
    }

    @Override
    public int getCardId() {
        return 1;
    }
}
