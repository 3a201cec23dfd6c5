/*
 * Presenter contract for a two-level list in which selection is read and set by group position and
 * by child index within a group, alongside titles, select-all, clean and Span events.
 */
package app.clean.contract;

import app.clean.presenter.CardLifecycle;
import app.event.Span;

public interface GroupListPresenter extends CardLifecycle {
    void refresh();

    String getGroupTitle(int pos);

    void startClean();

    void selectAll();

    void updateSelectionState();

    boolean isGroupSelected(int pos);

    void setGroupSelected(int pos, boolean selected);

    boolean isChildSelected(int pos, int index);

    void setChildSelected(int pos, int index, boolean selected);

    void onEvent(Span span);
}
