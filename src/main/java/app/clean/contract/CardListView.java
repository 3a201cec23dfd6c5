/*
 * View side of the card list: the presenter, handed over through setPresenter from ResultCallback,
 * pushes items, clean-button state with the selected size, and select-all state into it.
 */
package app.clean.contract;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.model.RubbishItem;
import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

import java.util.List;

public interface CardListView extends ResultCallback<CardListPresenter> {

    void setItems(List<RubbishItem> items);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    Fragment getFragment();

    CardItem getCardData();

    Context getContext();
}
