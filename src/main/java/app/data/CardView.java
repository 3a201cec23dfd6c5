/*
 * RecyclerView adapter that shows the cards held by the CardManager singleton. It reads the count,
 * each position's card and its view type from the manager's current list on every call. The view
 * type is the card style's type id, and CardType.createForType turns it back into a holder.
 * Binding makes this adapter the card's listener, so card clicks and closes come back here and
 * trigger item notifications. Binding the statistics card also hands its view to the fragment as
 * the fragment's StorageDetailView listener.
 */
package app.data;

import app.smart.card.CardItem;
import app.smart.card.CardType;
import app.smart.card.SmartCard;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.widget.StatisticsCardView;

public class CardView extends RecyclerView.Adapter<CardView.CardViewHolder>
        implements CardItem.CardListener  {

    private final ProposalFragment fragment;
    private final CardManager cardManager;

    public CardView(ProposalFragment fragment) {
        this.fragment = fragment;
        cardManager = CardManager.getInstance();
    }

    /**
     * @return true if any card has left edit mode
     */
    public static boolean exitEditMode() {
        CardManager manager = CardManager.getInstance();
        boolean haveCardsExited = false;
        for (CardItem card : manager.getCards()) {
            // Only SmartCard instances have an edit mode. Each one found in it is set to mode 0,
            // and the result is true if at least one card was changed.
            if (card instanceof SmartCard && ((SmartCard) card).isInEditMode()) {

                ((SmartCard) card).setMode(0);

                haveCardsExited = true;
            }
        }
        return haveCardsExited;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CardItem item = cardManager.getCards().get(position);
        Log.d("CardManager", "onBindViewHolder card = " + item);
        // The listener is set again on every bind, so a recycled holder's card still reports
        // clicks and closes to this adapter.
        item.setListener(this);
        // Any exception from binding is logged and swallowed, so one failing card does not stop
        // the list from laying out.
        try {
            item.bindViewHolder(holder);
            if (holder instanceof StatisticsCardView.StatisticsViewHolder) {
                // The cast expects the statistics holder's cardView to implement
                // StorageDetailView; the fragment then forwards its StorageDetailView calls to it.
                StorageDetailView detailView = (StorageDetailView) ((StatisticsCardView.StatisticsViewHolder) holder).cardView;
                fragment.setListener(detailView);
            }
        } catch (Exception e) {
            Logger.logInfo("Catch exception, holder type=" + holder.getClass().getName());
            e.printStackTrace();
        }
    }

    @Override
    public void onCardClick(CardItem card) {
        // indexOfCard gives -1 for a card the manager no longer holds, and then nothing is
        // notified.
        int pos = cardManager.indexOfCard(card);
        if (pos != -1) {
            notifyItemChanged(pos);
        }
    }

    @Override
    public void onCardClose(CardItem card) {
        int pos = cardManager.indexOfCard(card);
        if (pos != -1) {
            // The card leaves the manager before notifyItemRemoved, so getItemCount already
            // returns the smaller size when the RecyclerView reacts. The header card's position is
            // then refreshed through onCardClick.
            cardManager.removeCard(card);
            CardView.this.onCardClick(CardManager.getInstance().getHeaderCard());
            notifyItemRemoved(pos);
        }
    }

    @Override
    public int getItemCount() {
        return cardManager.getCards().size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CardType.createForType(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // This id must match the viewType that onCreateViewHolder passes to
        // CardType.createForType.
        CardItem item = cardManager.getCards().get(position);
        return item.getStyle().getTypeId();
    }

    public abstract static class CardViewHolder extends RecyclerView.ViewHolder {

        public CardViewHolder(View itemView) {
            super(itemView);
        }

    }

    public abstract static class SmartCardViewHolder extends CardViewHolder {

        public SmartCardViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindCard(SmartCard card);
        public abstract void setEditState(int mode);

    }
}
