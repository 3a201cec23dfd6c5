/*
 * Presenter contract that adds only showResult on top of CardLifecycle.
 */
package app.clean.contract;

import app.clean.presenter.CardLifecycle;

public interface ResultPresenter extends CardLifecycle {
    void showResult();
}
