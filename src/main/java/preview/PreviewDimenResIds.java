package preview;

/**
 * The preview pane's dimension ids, read once from R.dimen (not constants; see
 * com.velvatra.common.DrawableResIds).
 */
public abstract class PreviewDimenResIds {
    public static int preview_image_round_radius = R.dimen.preview_image_round_radius;
    public static int preview_image_stroke_width = R.dimen.preview_image_stroke_width;
}
