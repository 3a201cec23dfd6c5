/*
 * Presenter contract for a summary list of ListItem rows where selection is set per FileItem or
 * all at once, with refresh and clean.
 */
package app.clean.contract;

import app.clean.model.FileItem;
import app.clean.model.ListItem;
import app.clean.presenter.CardLifecycle;

import java.util.List;

public interface SummaryPresenter extends CardLifecycle {

    void startClean();

    void setSelectAll(boolean selected);

    void setSelectedItem(FileItem item);

    void refresh();

    void toggleSelectAll();

    List<ListItem> getItems();

}
