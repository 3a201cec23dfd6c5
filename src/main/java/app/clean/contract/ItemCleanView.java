/*
 * View contract for ItemCleanPresenter; it exposes context and card data and receives select-all
 * state, clean-button enablement with size, and clean completion.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

/**
 * View for ItemCleanPresenter.
 */
public interface ItemCleanView extends ResultCallback<ItemCleanPresenter> {

    Context getContext();

    CardItem getCardData();

    void setSelectAll(boolean selectAll);

    void updateCleanButton(boolean enabled, long size);

    void finishClean();
}
