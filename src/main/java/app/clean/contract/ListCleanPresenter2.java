/*
 * Presenter contract for a flat list with selection by position, select-all, clean, refresh and
 * Span event handling.
 */
package app.clean.contract;

import app.clean.presenter.CardLifecycle;
import app.event.Span;

public interface ListCleanPresenter2 extends CardLifecycle {
    void refresh();

    void startClean();

    void selectAll();

    void updateSelectionState();

    boolean isItemSelected(int pos);

    void setItemSelected(int pos, boolean selected);

    void onEvent(Span span);
}
