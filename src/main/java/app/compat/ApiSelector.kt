/*
 * Picks one of two caller-supplied implementations from platform version checks read through
 * VersionUtils. Each select method calls get() on only the chosen Supplier, so code on the other
 * path never runs on this device.
 */
package app.compat

import com.velvatra.common.utils.VersionUtils
import java.util.function.Supplier

object ApiSelector {
    @JvmStatic
    fun <T> selectByAndroid13(
        newApi: Supplier<T>,
        oldApi: Supplier<T>
    ): T {
        return if (isAboveAndroid13()) {
            newApi.get()
        } else {
            oldApi.get()
        }
    }

    @JvmStatic
    fun isAboveAndroid13(): Boolean {
        // The test is strictly greater than 33, so level 33 itself takes the old path and 34 takes
        // the new one.
        return VersionUtils.getSdkInt() > 33
    }

    @JvmStatic
    fun <T> selectByVersion(
        marketingId: Int,
        compileId: Int,
        newApi: Supplier<T>,
        oldApi: Supplier<T>
    ): T {
        return if (isVersionAtLeast(marketingId, compileId)) {
            newApi.get()
        } else {
            oldApi.get()
        }
    }

    @JvmStatic
    fun isVersionAtLeast(marketingId: Int, compileId: Int): Boolean {
        // A revision below 26 returns false whatever the minor and major values are.
        if (VersionUtils.getColorOsRevision() < 26) {
            return false
        }
        val currentVersion = VersionUtils.getColorOsMinor()
        // The minor value is compared with marketingId first, and the major value with compileId
        // only on a tie: minor 30 against 29 gives true, while minor 29 with major 28 against
        // compileId 29 gives false.
        return if (currentVersion > marketingId) {
            true
        } else {
            currentVersion == marketingId && VersionUtils.getColorOsMajor() >= compileId
        }
    }

    @JvmStatic
    fun <T> selectByFeatureFlag(
        newApi: Supplier<T>,
        oldApi: Supplier<T>
    ): T {
        // Only SDK level 31 or higher decides this choice, and every selectByFeatureFlag caller
        // shares that one threshold.
        return if (VersionUtils.isSdkAtLeast31()) {
            newApi.get()
        } else {
            oldApi.get()
        }
    }
}
