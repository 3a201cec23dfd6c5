/*
 * Base for card fragments that own a CardLifecycle presenter and forward onPause and onResume to
 * it when one exists; subclasses keep a card id in their arguments.
 */
package app.clean.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.clean.presenter.CardLifecycle;
import app.smart.card.BaseCard;
import app.smart.card.CardItem;

import com.ixlalor.filemanager.util.Logger;

public abstract class AbstractCardFragment<T extends CardLifecycle> extends Fragment {

    protected T presenter;

    /**
     * Stores the card's priority as SERIAL_NUMBER in a fresh arguments bundle; the subclasses pass
     * it to CardManager.findCardById.
     */
    protected static void putSerialNumber(Fragment fragment, CardItem card) {
        Bundle args = new Bundle();
        args.putInt("SERIAL_NUMBER", card.getPriority());
        fragment.setArguments(args);
    }

    /**
     * Returns true when the card is null, after finishing the host activity unless it is absent or
     * already finishing.
     */
    public boolean checkCardNotNull(BaseCard card, String info) {
        if (card == null) {
            Logger.logInfo(info);
            if (getActivity() != null && !getActivity().isFinishing()) {
                Logger.logInfo("Call finish");
                getActivity().finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
    }
}
