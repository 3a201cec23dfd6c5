/*
 * Presenter contract that handles an incoming Intent, runs a clean and posts its end, and receives
 * Range events.
 */
package app.clean.contract;

import android.content.Intent;

import app.clean.presenter.CardLifecycle;
import app.event.Range;

public interface ShareablePresenter extends CardLifecycle {
    void startClean();

    void postCleanFinished();

    void handleIntent(Intent intent);

    void onEvent(Range range);
}
