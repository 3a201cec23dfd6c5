/*
 * Presenter contract for a selectable RubbishItem list; besides selection by position or by item,
 * it reports through isAllSelected whether everything is selected.
 */
package app.clean.contract;

import app.clean.model.RubbishItem;
import app.clean.presenter.CardLifecycle;

public interface SelectablePresenter extends CardLifecycle {


    void refresh();

    void startClean();

    void selectAll();

    void updateSelectionState();

    boolean isItemSelected(int pos);

    boolean isCardSelected(RubbishItem entity);

    void setItemSelected(int pos, boolean selected);

    boolean isAllSelected();
}
