/*
 * Gives PropertyCompat device details by reading named system properties through SystemProperties.
 * Every reading getter goes through getStringProperty or getBooleanProperty. These log each read
 * at debug level and return the supplied default when the lookup throws, so a failed lookup never
 * reaches the caller as an exception. A few members return fixed values and read nothing.
 */
package impl

import app.compat.PropertyCompat
import com.velvatra.common.utils.LogUtils
import properties.SystemProperties

object SystemPropertyReader : PropertyCompat.PropertyProvider {

    private const val TAG = "OPlusPropertyCompatQ"

    override fun getOsName(): String = getStringProperty("ro.build.version.release")

    override fun getColorOsName(): String = getStringProperty("persist.sys.channel.info")

    override fun getBuildVersionName(): String = getStringProperty("persist.sys.channel.country.info")

    override fun isSupported(): Boolean = true

    /**
     * Returns true when either property equals "true" in any case; other values, such as 1, count
     * as false.
     */
    override fun isAssertEnabled(): Boolean {
            val panic = getStringProperty("persist.sys.assert.panic")
            val enable = getStringProperty("persist.sys.assert.enable")
            return "true".equals(panic, ignoreCase = true) ||
                    "true".equals(enable, ignoreCase = true)
        }

    override fun getVersionName(): String {
            // An unset property yields the default, and takeIf also maps a set but empty value to
            // V3.0.0.
            val version = getStringProperty("ro.build.version.opporom", "V3.0.0")
            return version.takeIf { it.isNotEmpty() } ?: "V3.0.0"
        }

    override fun getBuildName(): String = getStringProperty("persist.sys.oppo.region", "CN")

    override fun getPepProjectName(): String = getStringProperty("ro.oplus.rsa", "")

    override fun isGdprType(): Boolean = getBooleanProperty("ro.oplus.image.my_heytap.type", false)

    override fun getSdkName(): String = getStringProperty("ro.oplus.pipeline.carrier")

    override fun getRegionName(): String = getStringProperty("ro.product.oplus_series")

    override fun getBrandName(): String = getStringProperty("ro.product.name")

    /**
     * The fallback region is computed on every call, before the property is read.
     */
    override fun getPhoneMarkRegion(): String = getStringProperty("ro.oppo.regionmark", PropertyCompat.getSystemRegion())

    override fun getModelName(): String = ""

    override fun isNeedUpdateByOta(): Boolean = getBooleanProperty("persist.sys.filemanager.sdcard", false)

    override fun getHardware(): String = getStringProperty("ro.hardware")

    override fun getRomSize(): String = getStringProperty("ro.product.romsize")

    override fun getPipelineRegion(): String = getStringProperty("ro.oplus.pipeline.region")

    override fun getOtaVersion(): String = getStringProperty("ro.build.version.ota")

    override fun isLightOs(): Boolean = false

    /**
     * A null result is replaced by the default; any Throwable from the lookup is logged as a
     * warning and also yields the default.
     */
    fun getStringProperty(name: String, default: String = ""): String {
        val v = try {
            SystemProperties.get(name, default) ?: default
        } catch (e: Throwable) {
            LogUtils.w(TAG, "getProperty[String] failed: $name, ${e.message}")
            default
        }
        LogUtils.d(TAG, "getProperty[String]: n=$name, value=$v, default=$default")
        return v
    }

    /**
     * SystemProperties.getBoolean parses the stored text; only a thrown error falls back to
     * defaultValue here.
     */
    fun getBooleanProperty(n: String, defaultValue: Boolean): Boolean {
        val v = try {
            SystemProperties.getBoolean(n, defaultValue)
        } catch (e: Throwable) {
            LogUtils.w(TAG, "getProperty[Boolean] failed: $n, ${e.message}")
            defaultValue
        }
        LogUtils.d(TAG, "getProperty[Boolean]: n=$n, value=$v, default=$defaultValue")
        return v
    }
}
