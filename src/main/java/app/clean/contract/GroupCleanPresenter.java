/*
 * Presenter contract for a grouped list of ListItem rows, where selection is set per
 * PhotoBucketItem or all at once before cleaning.
 */
package app.clean.contract;

import app.clean.model.ListItem;
import app.clean.model.PhotoBucketItem;
import app.clean.presenter.CardLifecycle;

import java.util.List;

public interface GroupCleanPresenter extends CardLifecycle {

    void refresh();

    void startClean();

    List<ListItem> getItems();

    void setSelectedItem(PhotoBucketItem item);

    void setSelectAll(boolean selected);

    void toggleSelectAll();
}
