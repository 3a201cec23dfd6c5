/*
 * View for ShareablePresenter that shows a cleaned-count progress and a size.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;

public interface ShareableView extends ResultCallback<ShareablePresenter> {
    void showProgress(int cleaned);

    void showSize(long size);

    Context getContext();
}
