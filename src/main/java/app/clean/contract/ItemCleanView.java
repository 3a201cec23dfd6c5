package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

/**
 * View for ItemCleanPresenter; its context getter is named getContext4, not getViewContext.
 */
public interface ItemCleanView extends ResultCallback<ItemCleanPresenter> {

    Context getContext4();

    CardItem getCardData();

    void setSelectAll(boolean selectAll);

    void updateCleanButton(boolean enabled, long size);

    void finishClean();
}
