package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

/**
 * View for CardPresenter; its context getter is named getContext3.
 */
public interface CardView extends ResultCallback<CardPresenter> {

    Context getContext3();

    CardItem getCardData();

    void setSelectAll(boolean selectAll);

    void updateCleanButton(boolean enabled, long size);

    void finishClean();
}
