/*
 * Presenter contract where selection is set per AppEntry or all at once, with refresh, toggle and
 * clean.
 */
package app.clean.contract;

import app.clean.model.AppEntry;
import app.clean.presenter.CardLifecycle;

public interface ItemCleanPresenter extends CardLifecycle {
    void refresh();

    void startClean();

    void toggleSelectAll();

    void setSelectedItem(AppEntry item);

    void setSelectAll(boolean selected);
}
