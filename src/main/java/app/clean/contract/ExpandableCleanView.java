/*
 * View contract for a grouped cleaning list bound to a ListCleanPresenter; setItems takes the
 * group items together with a list of child entity lists.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.model.RubbishItem;
import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public interface ExpandableCleanView extends ResultCallback<ListCleanPresenter> {
    void setItems(List<RubbishItem> group, List<List<RubbishEntity>> children);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    CardItem getCardData();

    Context getContext();
}
