/*
 * Holds the preview pane's dimension resource ids in static fields, each set from R.dimen when the
 * class first loads.
 */
package preview;

/**
 * The preview pane's dimension ids, read once from R.dimen (not constants; see
 * com.velvatra.common.DrawableResIds).
 */
public abstract class PreviewDimenResIds {
    /**
     * The fields are not final, so an assignment anywhere replaces the id for every later reader
     * in the process.
     */
    public static int preview_image_round_radius = R.dimen.preview_image_round_radius;
    public static int preview_image_stroke_width = R.dimen.preview_image_stroke_width;
    public static int selection_doc_paper_max_width = R.dimen.selection_doc_paper_max_width;
    public static int selection_doc_paper_max_height = R.dimen.selection_doc_paper_max_height;
    public static int selection_doc_board_max_width = R.dimen.selection_doc_board_max_width;
    public static int selection_doc_board_max_height = R.dimen.selection_doc_board_max_height;
    public static int preview_remote_max_width = R.dimen.preview_remote_max_width;
    public static int preview_remote_max_height = R.dimen.preview_remote_max_height;
}
