package app.drawable;

/**
 * The styleable arrays the second program's widgets read: each array lists the attributes, and
 * each index constant is an attribute's place in its array.
 */
public final class StyleAttrs {
    public static final int[] OPTextAppearance = {android.R.attr.textSize};
    public static final int OPTextAppearance_android_textSize = 0;
}
