/*
 * View contract paired with CardPresenter2; it exposes context and card data and receives
 * select-all state, clean-button enablement with size, and clean completion.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

/**
 * View for CardPresenter2.
 */
public interface CardView2 extends ResultCallback<CardPresenter2> {

    Context getContext();

    CardItem getCardData();

    void setSelectAll(boolean selectAll);

    void updateCleanButton(boolean enabled, long size);

    void finishClean();
}
