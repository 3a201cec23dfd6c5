/*
 * Computes a suitable font size from a default size, a detail size and a screen orientation by
 * passing the same three arguments to one of two library helpers. getFontSize lets ApiSelector
 * decide which of its two lambdas supplies the value, then unboxes that value as a float.
 */
package app.compat;

import com.oplus.util.OplusChangeTextUtil;

import com.coui.appcompat.textutil.COUIChangeTextUtil;

/**
 * 计算合适的字体大小：系统 API 可用时走 ROM API，否则走本地回退计算。
 */
public final class FontSizeUtil {
    public static final FontSizeUtil INSTANCE = new FontSizeUtil();

    private FontSizeUtil() {}

    public static final float getFontSize(float defaultSize, float detailSize, int screenOrientation) {
        // The chosen supplier's boxed result is read through Number and converted with floatValue.
        return ((Number) ApiSelector.selectByFeatureFlag(
            () -> getSystemFontSize(defaultSize, detailSize, screenOrientation),
            () -> getFallbackFontSize(defaultSize, detailSize, screenOrientation))).floatValue();
    }

    /** 调用 ROM API 计算字体大小。 */
    public static final Float getSystemFontSize(float defaultSize, float detailSize, int screenOrientation) {
        return OplusChangeTextUtil.getSuitableFontSize(defaultSize, detailSize, screenOrientation);
    }

    /** ROM API 不可用时的回退计算。 */
    public static final Float getFallbackFontSize(float defaultSize, float detailSize, int screenOrientation) {
        return COUIChangeTextUtil.getSuitableFontSize(defaultSize, detailSize, screenOrientation);
    }
}
