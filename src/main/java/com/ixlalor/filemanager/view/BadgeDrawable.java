/*
 * Draws a badge made of an optional line of text and an icon bitmap rasterized from a vector XML
 * resource. The constructor loads the vector through loadVectorDrawable, turns it into a bitmap
 * and picks theme colors for the text paint and colorPaint. The first setBounds call fixes
 * textBounds, which draw uses to place the text, while the icon is centered on the current bounds
 * on every draw. Alpha and color filter set from outside go to bitmapPaint, and draw copies that
 * alpha onto colorPaint.
 */
package com.ixlalor.filemanager.view;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BadgeDrawable extends Drawable {
    private final Paint bitmapPaint;
    private final Paint colorPaint;
    private Bitmap icon;
    private final TextPaint textPaint;
    private String text;
    private int selectedColor;
    private int unselectedColor;
    private final Rect srcRect;
    /**
     * Captured from the first bounds only, because later setBounds calls leave it unchanged, so
     * the text stays where the first layout put it.
     */
    private RectF textBounds;
    private boolean selected;

    public BadgeDrawable(Resources res, int drawableId, boolean type, String text) {
        this.bitmapPaint = new Paint();
        this.textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG|TextPaint.DEV_KERN_TEXT_FLAG);
        this.selectedColor = -1;
        this.unselectedColor = -1;
        this.colorPaint = new Paint();
        this.srcRect = new Rect();
        this.selected = false;
        this.text = null;
        this.selected = type;
        this.text = text;
        // Null when the XML cannot be parsed or read; icon then stays null and draw skips the
        // icon.
        VectorDrawable drawable = loadVectorDrawable(res, drawableId);
        if (null != drawable) {
            this.icon = FileThumbnails.vectorToBitmap(drawable);
        }
        this.bitmapPaint.setFilterBitmap(true);
        this.bitmapPaint.setDither(true);
        if (this.selectedColor == -1) {
            this.selectedColor = res.getColor(ThemeColorRes.getClassificationBackgroundRes());
        }
        Logger.logDebugIfEnabled("TAG", "mText = " + this.text);
        if (this.unselectedColor == -1) {
            this.unselectedColor =res.getColor(ThemeColorRes.getFileBackgroundRes());
        }
        this.colorPaint.setTextAlign(Paint.Align.CENTER);
        this.colorPaint.setAntiAlias(true);
        // The selected flag comes from the type argument and is read only here, so this color is
        // fixed for the life of the drawable.
        if (this.selected) {
            this.colorPaint.setColor(this.selectedColor);
        } else {
            this.colorPaint.setColor(this.unselectedColor);
        }
        // Text size, typeface and color are set only when there is text to draw.
        if (!TextUtils.isEmpty(text)) {
            textPaint.setTextSize(16);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(res.getColor(ThemeColorRes.getHintColorRes()));
        }
    }

    /**
     * Walks the parser to the first start tag, requires that tag to be a vector element, inflates
     * a new VectorDrawable from it and tints it with the theme's active icon color. Parse and read
     * errors return null, a wrong root element throws IllegalArgumentException to the caller, and
     * the parser is closed in every case.
     */
    public static VectorDrawable loadVectorDrawable(Resources resources, int resId) {
        XmlResourceParser parser = resources.getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);

            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
            }

            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No start tag found");
            }

            String nodeName = parser.getName();

            if (!"vector".equals(nodeName)) {
                throw new IllegalArgumentException("root node must start with: vector");
            }

            VectorDrawable drawable = new VectorDrawable();
            drawable.inflate(resources, parser, attrs, null);
            drawable.setTint(resources.getColor(ThemeColorRes.getControlIconActiveRes()));
            return drawable;
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            parser.close();
        }
    }

    /**
     * The whole bitmap is the source, and the destination is a square of side min(width, height)
     * centered on the bounds, so a 48x30 bitmap is drawn into a 30x30 square at the center; with
     * text present the square moves 3 pixels down.
     */
    private void drawIcon(Bitmap icon, int width, int height, Canvas canvas) {
        Rect dstRect = copyBounds();
        int iconSize = Math.min(width, height) / 2;
        if (!TextUtils.isEmpty(this.text)) {
            dstRect.set(dstRect.centerX() - iconSize, dstRect.centerY() - iconSize + 3,
                    dstRect.centerX() + iconSize, dstRect.centerY() + iconSize + 3);
        } else {
            dstRect.set(dstRect.centerX() - iconSize, dstRect.centerY() - iconSize,
                    dstRect.centerX() + iconSize, dstRect.centerY() + iconSize);
        }
        this.srcRect.set(0, 0, width, height);
        canvas.drawBitmap(icon, this.srcRect, dstRect, this.bitmapPaint);
    }

    private void drawContent(Canvas canvas) {
        // Keeps colorPaint's alpha in step with the value last passed to setAlpha.
        this.colorPaint.setAlpha(this.bitmapPaint.getAlpha());
        if (!TextUtils.isEmpty(this.text)) {
            // The text sits at a fixed offset of 12 pixels right of and 25 pixels below the
            // top-left corner of textBounds.
            canvas.drawText(this.text, this.textBounds.left + 12, this.textBounds.top + 25, this.textPaint);
        }
        if (this.icon != null) {
            drawIcon(this.icon, this.icon.getWidth(), this.icon.getHeight(), canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (isVisible()){
            if (bounds.isEmpty()) return;
            drawContent(canvas);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (this.textBounds == null) {
            this.textBounds = new RectF(left, top, right, bottom);
            getBounds();
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        this.bitmapPaint.setColorFilter(filter);
    }
}
