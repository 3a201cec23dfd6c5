package ui.tooltip;

/**
 * The tooltip window a ToolTipView's content is shown in; the content's dismiss button closes it.
 */
public interface CategoryCompressViewModel {
    void dismissToolTip();
}
