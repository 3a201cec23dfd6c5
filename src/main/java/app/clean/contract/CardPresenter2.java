/*
 * Declares the same select, refresh and clean operations as CardPresenter, as a separate type that
 * CardView2 is bound to.
 */
package app.clean.contract;

import app.clean.model.SourceSelection;
import app.clean.presenter.CardLifecycle;

public interface CardPresenter2  extends CardLifecycle {

    void startClean();

    void setSelectAll(final boolean selectAll);

    void setSelectedItem(SourceSelection sourceSelection);

    void refresh();

    void toggleSelectAll();

}
