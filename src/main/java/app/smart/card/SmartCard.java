package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.data.CardView.CardViewHolder;

/**
 * getDetailFragment may return null, as NoPermissionCard's does.
 */
public interface SmartCard<T extends CardViewHolder> extends CardItem<T> {

    /** Set editing mode of the card */
    void setMode(int mode);

    /** Get description text of the card */
    String getDescription(Context context);

    /** Get a fragment to show the card's detail view */
    Fragment getDetailFragment();

    boolean isInEditMode();

    void notifyCardChanged();

}
