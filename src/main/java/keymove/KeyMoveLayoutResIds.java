package keymove;

/**
 * Layout ids of the one-key move pages, read from R at class initialization.
 */
public abstract class KeyMoveLayoutResIds {
    public static int key_move_guide = R.layout.key_move_guide;
}
