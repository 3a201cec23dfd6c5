/*
 * Marks a keyword inside a text in bold for display. It finds only the first, case-sensitive
 * match, and returns the text unchanged when there is none.
 */
package com.ixlalor.smart.ui.util;

import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public final class HighlightFormatter {

    private final CharacterStyle boldStyle = new StyleSpan(Typeface.BOLD);

    public HighlightFormatter(@ColorInt int color) {
        new ForegroundColorSpan(color);
    }

    /**
     * With keyword "doc" and text "my docs", the bold span covers characters 3 to 6; an empty
     * keyword matches at 0 with a zero-length span.
     */
    public CharSequence highlight(String keyword, String textsToHighlight) {
        int start = textsToHighlight.indexOf(keyword);
        if (start != -1) {
            SpannableString spannable = new SpannableString(textsToHighlight);
            spannable.setSpan(boldStyle, start, start + keyword.length(), 0);
            return spannable;
        }
        return textsToHighlight;
    }
}
