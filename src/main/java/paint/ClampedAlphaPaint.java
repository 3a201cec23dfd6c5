/*
 * A Paint whose setAlpha clamps its input to 0..255 before applying it and whose setTextLocales
 * ignores its argument. The constructors can also set flags and a PorterDuff transfer mode.
 */
package paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

public class ClampedAlphaPaint extends Paint {
    public ClampedAlphaPaint() {
    }

    public ClampedAlphaPaint(int flags) {
        super(flags);
    }

    public ClampedAlphaPaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public ClampedAlphaPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int alpha) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 30, the RGB bytes of the current color are kept; for example, setAlpha(300)
        // gives alpha 255 and setAlpha(-5) gives 0.
        if (sdkInt < 30) {
            // Older versions get the alpha written into the color's top byte.
            setColor((getColor() & 16777215) | (MathUtils.clamp(alpha, 0, 255) << 24));
        } else {
            // The clamp is the same as in the older branch, but it goes through the platform
            // setter.
            super.setAlpha(MathUtils.clamp(alpha, 0, 255));
        }
    }

    /**
     * The empty body discards any locale list passed in, so the text locales stay as before.
     */
    @Override
    public void setTextLocales(LocaleList localeList) {
    }
}
