package preview;

/**
 * The preview pane's colour ids, read once from R.color (not constants; see
 * com.velvatra.common.DrawableResIds).
 */
public abstract class PreviewColorResIds {
    public static int preview_image_border_color = R.color.preview_image_border_color;
}
