package impl

import app.compat.PropertyCompat
import com.velvatra.common.utils.LogUtils
import properties.SystemProperties

object SystemPropertyReader : PropertyCompat.PropertyProvider {

    private const val TAG = "OPlusPropertyCompatQ"

    override val osName: String
        get() = getStringProperty("ro.build.version.release")

    override val colorOsName: String
        get() = getStringProperty("persist.sys.channel.info")

    override val buildVersionName: String
        get() = getStringProperty("persist.sys.channel.country.info")

    /**
     * This provider always reports a system ROM.
     */
    override val isSystemRom: Boolean
        get() = true

    override val isAssertEnabled: Boolean
        get() {
            val panic = getStringProperty("persist.sys.assert.panic")
            val enable = getStringProperty("persist.sys.assert.enable")
            // Either flag enables the assert, case-insensitively. Values such as "1" do not count.
            return "true".equals(panic, ignoreCase = true) ||
                    "true".equals(enable, ignoreCase = true)
        }

    override val versionName: String
        get() {
            val version = getStringProperty("ro.build.version.opporom", "V3.0.0")
            // An empty property value also maps to "V3.0.0", not only an unset one.
            return version.takeIf { it.isNotEmpty() } ?: "V3.0.0"
        }

    override val buildName: String
        get() = getStringProperty("persist.sys.oppo.region", "CN")

    override val pepProjectName: String
        get() = getStringProperty("ro.oplus.rsa", "")

    override val isImageTypeEnabled: Boolean
        get() = getBooleanProperty("ro.oplus.image.my_heytap.type", false)

    override val sdkName: String
        get() = getStringProperty("ro.oplus.pipeline.carrier")

    override val regionName: String
        get() = getStringProperty("ro.product.oplus_series")

    override val brandName: String
        get() = getStringProperty("ro.product.name")

    /**
     * When the property is unset, PropertyCompat's default region mark is used.
     */
    override val regionMark: String
        get() = getStringProperty("ro.oppo.regionmark", PropertyCompat.getDefaultRegionMark())

    /**
     * Always empty for this provider.
     */
    override val modelName: String
        get() = ""

    override val isSdcardEnabled: Boolean
        get() = getBooleanProperty("persist.sys.filemanager.sdcard", false)

    override val hardware: String
        get() = getStringProperty("ro.hardware")

    override val romSize: String
        get() = getStringProperty("ro.product.romsize")

    override val pipelineRegion: String
        get() = getStringProperty("ro.oplus.pipeline.region")

    override val otaVersion: String
        get() = getStringProperty("ro.build.version.ota")

    override val isThirdPartyRom: Boolean
        get() = false

    fun getStringProperty(name: String, default: String = ""): String {
        val v = try {
            // A null result also falls back to default. Catching Throwable means a failed read
            // never reaches callers and returns default instead.
            SystemProperties.get(name, default) ?: default
        } catch (e: Throwable) {
            LogUtils.w(TAG, "getProperty[String] failed: $name, ${e.message}")
            default
        }
        // Every read logs the name and value at debug level.
        LogUtils.d(TAG, "getProperty[String]: n=$name, value=$v, default=$default")
        return v
    }

    fun getBooleanProperty(n: String, defaultValue: Boolean): Boolean {
        val v = try {
            // Any failure returns defaultValue.
            SystemProperties.getBoolean(n, defaultValue)
        } catch (e: Throwable) {
            LogUtils.w(TAG, "getProperty[Boolean] failed: $n, ${e.message}")
            defaultValue
        }
        LogUtils.d(TAG, "getProperty[Boolean]: n=$n, value=$v, default=$defaultValue")
        return v
    }
}
