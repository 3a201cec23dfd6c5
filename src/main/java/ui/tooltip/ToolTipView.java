/*
 * Contract for a tooltip body: init supplies the listener, context and mode; the body then reports
 * its layout and style, attaches to an inflated container, fits a maximum width and takes text and
 * colour updates.
 */
package ui.tooltip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.ViewGroup;

public interface ToolTipView {
    void attachTo(ViewGroup viewGroup);

    void dismiss();

    int getLayoutId();

    int getMaxWidth();

    int[] getStyleAttrs();

    void init(CategoryCompressViewModel categoryCompressViewModel, Context context, int toolTipMode);

    int measureWidth(int maxWidth, ViewGroup viewGroup);

    void setContentTextColor(ColorStateList colorStateList);

    void setText(CharSequence charSequence);

    void updateMaxWidth(ViewGroup viewGroup, int maxWidth);
}
