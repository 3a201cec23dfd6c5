/*
 * Holds the tooltip styleable array and the indexes into it. aapt numbers each index by its
 * attribute's place in that array, so an index is only meaningful for a TypedArray obtained with
 * this same array.
 */
package resources;

import com.oplus.filemanager.R;

/** The tooltip style's attributes and their indexes. */
public abstract class Styleables {
    /**
     * Pass this array to obtainStyledAttributes; the index fields below then pick values out of
     * the TypedArray it returns.
     */
    public static int[] COUIToolTips = R.styleable.COUIToolTips;
    public static int COUIToolTips_couiToolTipsContainerLayoutGravity = R.styleable.COUIToolTips_couiToolTipsContainerLayoutGravity;
    public static int COUIToolTips_couiToolTipsContainerLayoutMarginStart = R.styleable.COUIToolTips_couiToolTipsContainerLayoutMarginStart;
    public static int COUIToolTips_couiToolTipsContainerLayoutMarginTop = R.styleable.COUIToolTips_couiToolTipsContainerLayoutMarginTop;
    public static int COUIToolTips_couiToolTipsContainerLayoutMarginEnd = R.styleable.COUIToolTips_couiToolTipsContainerLayoutMarginEnd;
    public static int COUIToolTips_couiToolTipsContainerLayoutMarginBottom = R.styleable.COUIToolTips_couiToolTipsContainerLayoutMarginBottom;
    public static int COUIToolTips_couiToolTipsContentTextColor = R.styleable.COUIToolTips_couiToolTipsContentTextColor;
}
