package keymove;

/**
 * Drawable ids of the one-key move guide, read from R at class initialization.
 */
public abstract class KeyMoveDrawableResIds {
    public static int akey_move_guide = R.drawable.akey_move_guide;
    public static int akey_move_screenfold_guide = R.drawable.akey_move_screenfold_guide;
    public static int akey_move_tablet_guide = R.drawable.akey_move_tablet_guide;
}
