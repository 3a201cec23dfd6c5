/*
 * Draws the text field as one line inside a transparent rectangle 144 pixels wide. The constructor
 * loads sizes from dimension resources and sets up the text paint. draw then places the text
 * against the end edge for the current layout direction.
 */
package app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import color.ColorUtils;
import com.velvatra.common.DimenRes;
import com.velvatra.common.ColorRes;

public class SeekBarPopupDrawable extends ShapeDrawable {
    public Context context;

    /**
     * Width in pixels. It is also the intrinsic width and, in left-to-right layouts, the base for
     * the text anchor.
     */
    public final int width = 144;
    public int textSize;
    public int textHeight;
    public int marginBottom;
    public int paddingEnd;

    public Paint paint;
    public String text = "";

    public SeekBarPopupDrawable(Context c) {
        super(new RectShape());

        context = c;

        textSize = context.getResources().getDimensionPixelOffset(DimenRes.coui_seekbar_popup_text_size_small);
        textHeight = context.getResources().getDimensionPixelOffset(DimenRes.coui_seekbar_popup_text_height);
        marginBottom = context.getResources().getDimensionPixelOffset(DimenRes.coui_seekbar_popup_text_margin_bottom);
        paddingEnd = context.getResources().getDimensionPixelOffset(DimenRes.coui_seekbar_popup_text_padding_end);

        paint = new Paint();
        paint.setColor(ColorUtils.getAttrColor(context, ColorRes.couiColorPrimaryNeutral));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Aligns the text to the end edge. RIGHT alignment puts the text's right end at the x
        // given to drawText, and LEFT puts its left end there.
        if (isLayoutRtl()) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
        }

        paint.setStrokeWidth(0.0F);
        // Colour 0 is fully transparent, so the RectShape fill painted by super.draw does not
        // show.
        getPaint().setColor(0);
    }

    public boolean isLayoutRtl() {
        Configuration config = context.getResources().getConfiguration();
        int layoutDirection = config.getLayoutDirection();
        return layoutDirection == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect bounds = this.getBounds();
        // The translation makes the coordinates below relative to the bounds. restoreToCount
        // undoes it, so later drawing on the same canvas is unaffected.
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        paint.setTextSize(textSize);
        if (isLayoutRtl()) {
            // y is the baseline, placed textSize pixels below the top. In RTL the text starts
            // paddingEnd from the left; otherwise it ends at 144 minus paddingEnd.
            canvas.drawText(text, paddingEnd, textSize, paint);
        } else {
            canvas.drawText(text, width - paddingEnd, textSize, paint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getIntrinsicHeight() {
        // The height leaves marginBottom free below the text area.
        return textHeight + marginBottom;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }
}
