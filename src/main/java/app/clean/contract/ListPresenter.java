/*
 * Presenter contract for a flat selectable list; selection can be read by position or by
 * RubbishItem, and Span events arrive through onEvent.
 */
package app.clean.contract;

import app.clean.model.RubbishItem;
import app.clean.presenter.CardLifecycle;
import app.event.Span;

public interface ListPresenter extends CardLifecycle {


    void refresh();

    void startClean();

    void selectAll();

    void updateSelectionState();

    boolean isItemSelected(int pos);

    boolean isCardSelected(RubbishItem entity);

    void setItemSelected(int pos, boolean selected);

    void onEvent(Span span);
}
