package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;

/**
 * View for ResultPresenter; its context getter is named getContext2.
 */
public interface ResultView extends ResultCallback<ResultPresenter> {
    void finishPage();

    Context getContext2();
}
