/*
 * View contract for SelectablePresenter; besides the size-carrying button update, it can enable
 * cleaning on its own and show a text message.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.model.RubbishItem;
import app.clean.ui.ResultCallback;

import java.util.List;

public interface SelectableView extends ResultCallback<SelectablePresenter> {
    void setItems(List<RubbishItem> items);

    void updateCleanButton(boolean enabled, long selectedSize);

    void setCleanEnabled(boolean enabled);

    void setSelectAll(boolean selected);

    void showMessage(String msg);

    Context getContext();
}
