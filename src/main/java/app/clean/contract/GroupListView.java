/*
 * View contract for GroupListPresenter; setItems receives the groups, their child entity lists and
 * a further flat entity list, and the presenter also drives the clean button and select-all state.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.model.RubbishItem;
import app.clean.ui.ResultCallback;
import app.smart.card.CardItem;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public interface GroupListView extends ResultCallback<GroupListPresenter> {
    void setItems(List<RubbishItem> group, List<List<RubbishEntity>> children, List<RubbishEntity> list);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    CardItem getCardData();

    Context getContext();
}
