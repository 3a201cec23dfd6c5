/*
 * Presenter contract for the app-data card list: it takes item clicks, selection, clean and Span
 * event input from the view, and inherits onPause and onResume from CardLifecycle.
 */
package app.clean.contract;

import app.clean.model.RubbishItem;
import app.clean.presenter.CardLifecycle;
import app.event.Span;

/**
 * Used by AppDataCardFragment.
 */
public interface CardListPresenter extends CardLifecycle {
    void onItemClick(int pos);
    void startClean();
    void loadItems();
    void selectAll();
    void refreshView();

    void onEvent(Span span);

    boolean isItemSelected(RubbishItem entity);

    void setItemSelected(int pos, boolean selected);
}
