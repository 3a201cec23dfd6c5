/*
 * Base for every card here: each instance draws an id from CardManager.nextId when constructed,
 * holds a byte size that the static buildCard methods set, and keeps the listener that refresh
 * notifies.
 */
package app.smart.card;

import android.support.annotation.NonNull;

import app.data.CardView;
import com.ixlalor.smart.service.CardManager;

public abstract class AbstractCard<T extends CardView.CardViewHolder> implements CardItem<T> {
    private final int cardId;
    protected CardItem.CardListener host;
    private long size = 0;

    public AbstractCard() {
        this.cardId = CardManager.nextId();
    }

    @Override
    public int compareTo(@NonNull CardItem o) {
        // Sorts by getCardId, which each shown subclass overrides with a constant, while
        // getPriority returns the id drawn in the constructor.
        return this.getCardId() - o.getCardId();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void setListener(CardListener target) {
        this.host = target;
    }

    @Override
    public int getPriority() {
        return this.cardId;
    }

    /**
     * Does nothing until setListener has supplied a non-null host.
     */
    public final void refresh() {
        CardListener listener = this.host;
        if (listener != null) {
            listener.onCardClick(this);
        }
    }
}
