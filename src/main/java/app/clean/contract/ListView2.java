/*
 * View contract bound to ListPresenter; the presenter pushes the RubbishItem list, clean-button
 * state with the selected size, and select-all state into it.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.model.RubbishItem;
import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

import java.util.List;

public interface ListView2 extends ResultCallback<ListPresenter> {
    void setItems(List<RubbishItem> items);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    CardItem getCardData();

    Context getContext();
}
