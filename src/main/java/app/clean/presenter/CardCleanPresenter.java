/*
 * Presenter for a result screen: when the result is shown it clears the removable cards from
 * CardManager, finishes the page through the view and then calls CardMaker.sendScan with the
 * view's context. It registers itself with its view on construction, and pause and resume do
 * nothing.
 */
package app.clean.presenter;

import app.clean.contract.ResultPresenter;
import app.clean.contract.ResultView;

import android.support.annotation.NonNull;

import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.Preconditions;

public class CardCleanPresenter implements ResultPresenter {

    /**
     * the view.
     */
    private ResultView view;

    /**
     * CardCleanPresenter.
     *
     * @param cardPresenterSmartCard ui
     */
    public CardCleanPresenter(@NonNull ResultView cardPresenterSmartCard) {
        Preconditions.requireNonNull(cardPresenterSmartCard);
        this.view = cardPresenterSmartCard;
        view.setPresenter(this);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void showResult() {
        CardManager.getInstance().clearRemovableCards();
        // The context is read after finishPage, so the view must still return it while the page is
        // finishing.
        view.finishPage();
        CardMaker.sendScan(view.getContext());
    }
}
