/*
 * Presenter contract for a card with selectable items, a select-all toggle, refresh and a clean
 * action, plus CardLifecycle pause and resume.
 */
package app.clean.contract;

import app.clean.model.SourceSelection;
import app.clean.presenter.CardLifecycle;

public interface CardPresenter  extends CardLifecycle {

    void startClean();

    void setSelectAll(final boolean selectAll);

    void setSelectedItem(SourceSelection sourceSelection);

    void refresh();

    void toggleSelectAll();

}
