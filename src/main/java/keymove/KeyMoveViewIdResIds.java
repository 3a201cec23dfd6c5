package keymove;

/**
 * View ids of the one-key move guide, read from R at class initialization.
 */
public abstract class KeyMoveViewIdResIds {
    public static int guide_center_rl = R.id.guide_center_rl;
    public static int move_guide_img = R.id.move_guide_img;
    public static int move_tip_tv = R.id.move_tip_tv;
    public static int move_title_tv = R.id.move_title_tv;
    public static int relative_layout = R.id.relative_layout;
    public static int start_btn = R.id.start_btn;
}
