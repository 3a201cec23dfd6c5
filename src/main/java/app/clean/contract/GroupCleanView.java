/*
 * View contract for GroupCleanPresenter on a PhotoCard; it receives select-all state, clean-button
 * enablement with size, and clean completion.
 */
package app.clean.contract;

import android.content.Context;

import app.clean.ui.ResultCallback;
import app.smart.card.PhotoCard;

public interface GroupCleanView extends ResultCallback<GroupCleanPresenter> {
    Context getContext();

    PhotoCard getCardData();

    void setSelectAll(boolean selectAll);

    void updateCleanButton(boolean enabled, long size);

    void finishClean();
}
