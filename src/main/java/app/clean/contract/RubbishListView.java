/*
 * View contract bound to ListCleanPresenter2 that shows a flat RubbishEntity list and reflects
 * clean-button enablement, selected size and select-all state.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public interface RubbishListView extends ResultCallback<ListCleanPresenter2> {
    void setItems(List<RubbishEntity> list);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    CardItem getCardData();

    Context getContext();
}
