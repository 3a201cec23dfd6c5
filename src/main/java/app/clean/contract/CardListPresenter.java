package app.clean.contract;

import app.clean.model.RubbishItem;
import app.clean.presenter.CardLifecycle;
import app.event.Span;

/**
 * Used by AppDataCardFragment; its get methods return void and are called as actions.
 */
public interface CardListPresenter extends CardLifecycle {
    void onItemClick(int pos);
    void getName();
    void getSize();
    void getEntity();
    void getChildren();

    void onEvent(Span span);

    boolean isItemSelected(RubbishItem entity);

    void setItemSelected(int pos, boolean selected);
}
