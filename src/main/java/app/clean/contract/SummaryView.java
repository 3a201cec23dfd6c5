/*
 * View contract for SummaryPresenter on a PhotoCard, receiving clean-button enablement with
 * selected size, select-all state and clean completion.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.PhotoCard;

public interface SummaryView extends ResultCallback<SummaryPresenter> {
    void updateCleanButton(boolean enabled, long selectedSize);

    void setSelectAll(boolean selected);

    PhotoCard getCardData();

    Context getContext();

    void finishClean();
}
