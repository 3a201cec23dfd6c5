package cardres;

import com.oplus.filemanager.R;

/**
 * The dimension resource ids of the card widgets' screens under short names.
 */
public final class CardDimen {
    private CardDimen() {
    }

    public static final int card_label_dialog_height = R.dimen.card_label_dialog_height;
}
