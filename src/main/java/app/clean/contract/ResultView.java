/*
 * View for a ResultPresenter that can finish its page and supply a Context.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;

/**
 * View for ResultPresenter.
 */
public interface ResultView extends ResultCallback<ResultPresenter> {
    void finishPage();

    Context getContext();
}
