/*
 * Turns a byte count into a display number and a localized short unit, stepping by 1000 through
 * byte, kilo, mega, giga, tera and peta units, and can also report the byte count implied by the
 * rounded figure. formatFileSize builds the final string with the fileSizeSuffix resource and
 * wraps it for right-to-left locales.
 */
package com.ixlalor.filemanager.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.view.View;

import com.ixlalor.filemanager.R;

import java.util.Locale;

public final class FileSizeFormatter {
    /**
     * Result of formatSize; roundedBytes is 0 unless rounding was requested in the flags.
     */
    public static class FormattedSize {
        public final String displayValue;
        public final String unit;
        public final long roundedBytes;

        public FormattedSize(String displayValue, String unit, long value) {
            this.displayValue = displayValue;
            this.unit = unit;
            this.roundedBytes = value;
        }
    }

    /**
     * Flag bit 1 chooses fewer decimals for values from 1 up to 100; flag bit 2 fills in
     * roundedBytes.
     */
    public static FormattedSize formatSize(Resources res, long sizeBytes, int flags) {
        int unit;
        long mult;
        boolean isutf8;
        boolean round;
        boolean isNegative = sizeBytes < 0;
        isutf8 = (flags & 1) != 0;
        round = (flags & 2) != 0;
        // Scaling works on the magnitude; the sign is restored just before formatting.
        float result = isNegative ? (float) (-sizeBytes) : (float) sizeBytes;
        unit = R.string.byteShort;
        mult = 1;
        // A unit step happens once the value exceeds 900, so 950 bytes becomes 0.95 of the
        // kilobyte unit; 1,500,000 bytes ends as 1.5 with the megabyte unit and mult 1,000,000.
        if (result > 900.0f) {
            unit = R.string.kilobyteShort;
            mult = 1000;
            result /= 1000.0f;
        }
        if (result > 900.0f) {
            unit = R.string.megabyteShort;
            mult *= 1000;
            result /= 1000.0f;
        }
        if (result > 900.0f) {
            unit = R.string.gigabyteShort;
            mult *= 1000;
            result /= 1000.0f;
        }
        if (result > 900.0f) {
            unit = R.string.terabyteShort;
            mult *= 1000;
            result /= 1000.0f;
        }
        if (result > 900.0f) {
            unit = R.string.petabyteShort;
            mult *= 1000;
            result /= 1000.0f;
        }
        int roundFactor;
        String roundFormat;
        // Plain bytes and values of 100 or more get no decimals; values below 1 get two; from 1 up
        // to 100 the count depends on flag bit 1.
        if (mult == 1 || result >= 100.0f) {
            roundFactor = 1;
            roundFormat = "%.0f";
        } else if (result < 1.0f) {
            roundFactor = 100;
            roundFormat = "%.2f";
        } else if (result < 10.0f) {
            if (isutf8) {
                roundFactor = 10;
                roundFormat = "%.1f";
            } else {
                roundFactor = 100;
                roundFormat = "%.2f";
            }
        } else if (isutf8) {
            roundFactor = 1;
            roundFormat = "%.0f";
        } else {
            roundFactor = 100;
            roundFormat = "%.2f";
        }
        if (isNegative) {
            result = -result;
        }
        // String.format uses the default locale, so the decimal separator follows it.
        String roundedString = String.format(roundFormat, new Object[]{Float.valueOf(result)});
        // With 1.5 MB and roundFactor 100: round(150.0) = 150, times 1,000,000 is 150,000,000,
        // divided by 100 gives 1,500,000.
        long roundedBytes = round ? (((long) Math.round(((float) roundFactor) * result)) * mult) / ((long) roundFactor) : 0;
        return new FormattedSize(roundedString, res.getString(unit), roundedBytes);
    }

    public static String formatFileSize(@Nullable Context context, long sizeBytes) {
        // Without a Context no resources can be read, so an empty string is returned.
        if (context == null) {
            return "";
        }

        final FormattedSize res = formatSize(context.getResources(), sizeBytes, 0);
        return wrapForLocale(context, context.getString(R.string.fileSizeSuffix, res.displayValue, res.unit));
    }

    private static String wrapForLocale(@NonNull Context context, String content) {
        // Only the first configured locale decides whether the text is wrapped with bidi marks.
        if (TextUtils.getLayoutDirectionFromLocale(getLocale(context)) == View.LAYOUT_DIRECTION_RTL) {
            return BidiFormatter.getInstance(true).unicodeWrap(content);
        }

        return content;
    }

    private static Locale getLocale(@NonNull Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
