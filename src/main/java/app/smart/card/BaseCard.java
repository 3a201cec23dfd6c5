package app.smart.card;

import android.support.annotation.CallSuper;

import app.data.CardView.SmartCardViewHolder;

/**
 * A base implementation of smart card
 */
public abstract class BaseCard<T extends SmartCardViewHolder> extends AbstractCard<T> implements SmartCard<T> {

    // Card-editing mode, 1 while editing
    protected int mode = 0;

    @Override
    public void setMode(int newMode) {
        // Only a real change triggers refresh.
        if (mode != newMode) {
            mode = newMode;
            refresh();
        }
    }

    @Override
    public boolean isInEditMode() {
        return mode == 1;
    }

    /**
     * Subclasses call this first, so the card and its edit state are bound before they fill the
     * views.
     */
    @CallSuper
    @Override
    public void bindViewHolder(T holder) {
        holder.bindCard(this);
        holder.setEditState(mode);
    }

    /**
     * Notify the host listener of this card
     */
    @Override
    public void notifyCardChanged() {
        // Does nothing while no host is set.
        if (host != null) {
            host.onCardClose(this);
        }
    }


}
