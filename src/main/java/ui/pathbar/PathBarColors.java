/*
 * Holds fixed resource ids for a path bar's dimensions, colours, middle image and edge gradients,
 * and hands them out through getters on a shared instance. The start and end gradient getters swap
 * the left and right drawables when the layout runs right to left.
 */
package ui.pathbar;

import com.velvatra.common.ColorRes;
import com.velvatra.common.DimenRes;
import com.velvatra.common.DrawableResIds;
import com.velvatra.common.utils.CommonUtils;

public class PathBarColors {
    public static PathBarColors pathBarColors;
    public final int defaultDimen = DimenRes.TD05;
    public final int td05Dimen = DimenRes.TD05;
    public final int zeroDimen = DimenRes.dimen_0dp;
    public final int blackColor = ColorRes.black;
    public final int whiteColor = ColorRes.color_white;
    public final int middleImage = DrawableResIds.pathbar_middle_img;
    public final int leftGradient = DrawableResIds.path_bar_left_gradient;
    public final int rightGradient = DrawableResIds.path_bar_right_gradient;
    public final int leftGradientNight = DrawableResIds.path_bar_left_gradient_pop_night;
    public final int rightGradientNight = DrawableResIds.path_bar_right_gradient_pop_night;
    public final int m10Dimen = DimenRes.M10;

    /**
     * Lazily creates the shared instance on the first call, without any locking.
     */
    public static PathBarColors getInstance() {
        if (pathBarColors == null) {
            pathBarColors = new PathBarColors();
        }
        return pathBarColors;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Every getter passes the constant -1 here, so this check is always true and each getter
     * returns its field; the -1 fallback branches are never reached.
     */
    public final boolean isUnset(int value) {
        return value == -1;
    }

    public int getWhiteColor() {
        return isUnset(-1) ? this.whiteColor : -1;
    }

    public int getZeroDimen() {
        return isUnset(-1) ? this.zeroDimen : -1;
    }

    public int getTd05Dimen() {
        return isUnset(-1) ? this.td05Dimen : -1;
    }

    public int getMiddleImage() {
        return isUnset(-1) ? this.middleImage : -1;
    }

    /**
     * In RTL the start edge is on the right, so the right gradient is returned; in LTR the left
     * one is returned.
     */
    public int getStartGradient() {
        if (isUnset(-1)) {
            return CommonUtils.isRtl() ? this.rightGradient : this.leftGradient;
        }
        return -1;
    }

    public int getEndGradient() {
        if (isUnset(-1)) {
            return CommonUtils.isRtl() ? this.leftGradient : this.rightGradient;
        }
        return -1;
    }

    public int getM10Dimen() {
        return isUnset(-1) ? this.m10Dimen : -1;
    }

    /**
     * Unlike getEndGradient, this returns the right night drawable in RTL and the left one in LTR;
     * getStartGradientNight is its mirror.
     */
    public int getEndGradientNight() {
        if (isUnset(-1)) {
            return CommonUtils.isRtl() ? this.rightGradientNight : this.leftGradientNight;
        }
        return -1;
    }

    public int getStartGradientNight() {
        if (isUnset(-1)) {
            return CommonUtils.isRtl() ? this.leftGradientNight : this.rightGradientNight;
        }
        return -1;
    }

    public int getDefaultDimen() {
        return isUnset(-1) ? this.defaultDimen : -1;
    }

    public int getBlackColor() {
        return isUnset(-1) ? this.blackColor : -1;
    }
}
