/*
 * Shows a list-item card asking for a missing permission, with the icon, title and id offset
 * supplied through create. Clicking it opens the permission request dialog instead of a detail
 * view.
 */
package app.smart.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.util.PermissionDialogs;
import com.ixlalor.smart.widget.NoPermissionListItemCardView;

/**
 * Card for requesting permissions
 */
public class NoPermissionCard extends BaseCard<NoPermissionListItemCardView.NoPermissionViewHolder> {

    /**
     * Set through create and shown as the card's icon when bound.
     */
    public Drawable icon;
    public String title;
    // Give the card a diff id
    public int idOffset;

    /**
     * The id offset separates several permission cards: offset 3 gives card id 103. Distinct
     * offsets keep the ids distinct.
     */
    public static NoPermissionCard create(Drawable icon, String title, int idOffset) {
        NoPermissionCard c = new NoPermissionCard();
        c.icon = icon;
        c.title = title;
        c.idOffset = idOffset;
        return c;
    }

    public String getTitle(Context context) {
        return title;
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_no_permission_tip);
    }

    public CharSequence getInfo(Context context) {
        // Shows the same tip text as the description.
        return context.getString(R.string.smart_card_no_permission_tip);
    }

    @Override
    public CardLayout getStyle() {
        return CardType.NO_PERMISSION;
    }

    @Override
    public int getCardId() {
        return idOffset + 100;
    }

    @Override
    public Fragment getDetailFragment() {
        // No detail screen exists for this card, so callers receive null.
        return null;
    }

    @Override
    public void bindViewHolder(NoPermissionListItemCardView.NoPermissionViewHolder holder) {
        super.bindViewHolder(holder);

        final NoPermissionListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(icon);
        // A click only asks for permission through the dialog. No detail screen is involved.
        card.bindItem(this, item -> PermissionDialogs.showRequestDialogQuietly(context));
    }
}
