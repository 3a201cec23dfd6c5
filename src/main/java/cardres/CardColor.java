package cardres;

import com.oplus.filemanager.R;

/**
 * The color resource ids of the card widgets' screens under short names.
 */
public final class CardColor {
    private CardColor() {
    }

    public static final int card_setting_bg_color = R.color.card_setting_bg_color;
}
