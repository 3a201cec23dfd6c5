/*
 * Exposes device and build properties as process-wide lazy values read through a provider chosen
 * once by SDK level: the app.gallery provider object on SDK 30 and above, SystemPropertyReader
 * below that. Each property calls one provider getter on first access and caches the result, so
 * later changes are not seen. A property holds whatever its initializer calls, which can differ
 * from its name; regionNameProperty, for instance, holds getBrandName(). The accessor functions
 * simply return these cached properties, and only the version code comes from VersionUtils instead
 * of the provider.
 */
package app.compat

import app.gallery.OPlusPropertyCompat
import impl.SystemPropertyReader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils

object PropertyCompat {
    /**
     * Both branches must share a supertype that declares the getters called below, since the
     * lazy's type is inferred from both.
     */
    private val sLazyProvider by lazy {
        if(VersionUtils.isSdkAtLeast30()){
          OPlusPropertyCompat
        }else{
            SystemPropertyReader
        }
    }
    /**
     * Holds getModelName(), not a version name; read each initializer before reusing one of these
     * properties.
     */
    val versionNameProperty by lazy {
        sLazyProvider.getModelName()
    }

    val buildNameProperty by lazy {
        sLazyProvider.getHardware()
    }

    val osNameProperty by lazy {
        sLazyProvider.getRegionName()
    }

    val regionNameProperty by lazy {
        sLazyProvider.getBrandName()
    }

    val brandNameProperty by lazy {
        sLazyProvider.getOtaVersion()
    }

    val modelNameProperty by lazy {
        sLazyProvider.getBuildName()
    }

    val colorOsNameProperty by lazy {
        sLazyProvider.getPhoneMarkRegion()
    }

    val sdkNameProperty by lazy {
        sLazyProvider.getVersionName()
    }

    val flagCProperty by lazy {
        sLazyProvider.getOsName()
    }

    /**
     * The only property not read through sLazyProvider; the revision is logged once, on first
     * access.
     */
    val colorOsVersionCodeProperty by lazy {
        VersionUtils.getColorOsRevision().also {
            FileManagerLog.debugWithTag("PropertyCompat", "sColorOSVersionCode: $it")
        }
    }

    val flagFProperty by lazy {
        sLazyProvider.isAssertEnabled()
    }

    val flagVProperty by lazy {
        sLazyProvider.getPipelineRegion()
    }

    val flagNProperty by lazy {
        sLazyProvider.isSupported()
    }

    val flagLProperty by lazy {
        sLazyProvider.isGdprType()
    }

    val flagDProperty by lazy {
        sLazyProvider.isNeedUpdateByOta()
    }

    /**
     * True only for the exact string "rsa4-tier3"; any other value gives false, and the raw value
     * and the result are logged once.
     */
    val flagPProperty by lazy {
        val pepProjectName = sLazyProvider.getPepProjectName()
        (pepProjectName == "rsa4-tier3").also { result ->
            FileManagerLog.debugWithTag(
                "PropertyCompat",
                "isPepProject property:$pepProjectName result:$result"
            )
        }
    }

    val flagTProperty by lazy {
        sLazyProvider.isLightOs()
    }

    val flagEProperty by lazy {
        sLazyProvider.getColorOsName()
    }

    val flagAProperty by lazy {
        sLazyProvider.getBuildVersionName()
    }

    val flagGProperty by lazy {
        sLazyProvider.getSdkName()
    }

    val flagHProperty by lazy {
        sLazyProvider.getRomSize()
    }

    @JvmStatic
    fun getColorOsVersionCode(): Int {
        return colorOsVersionCodeProperty
    }

    fun isPropertyL(): Boolean {
        return flagLProperty
    }

    fun isPropertyT(): Boolean {
        return flagTProperty
    }

    /**
     * Returns isNeedUpdateByOta() through flagDProperty.
     */
    fun isUpgradeCheckSupported(): Boolean {
        return flagDProperty
    }

    fun isPropertyN(): Boolean {
        return flagNProperty
    }

    /**
     * Returns flagFProperty, which holds isAssertEnabled().
     */
    @JvmStatic
    fun isLogEnabled(): Boolean {
        return flagFProperty
    }

    /**
     * Returns getOtaVersion() through brandNameProperty.
     */
    fun getPropertyF(): String {
        return brandNameProperty
    }

    /**
     * Returns getPhoneMarkRegion() through colorOsNameProperty.
     */
    fun getRegion(): String {
        return colorOsNameProperty
    }

    /**
     * Returns getBuildName() through modelNameProperty.
     */
    @JvmStatic
    fun getSystemRegion(): String {
        return modelNameProperty
    }

    /**
     * Each method here is called by exactly one lazy property of PropertyCompat, so through this
     * object every getter runs at most once per process.
     */
    interface PropertyProvider {

        fun getVersionName(): String

        fun getBuildName(): String

        fun getOsName(): String

        fun getRegionName(): String

        fun getBrandName(): String

        fun getModelName(): String

        fun getColorOsName(): String

        fun getSdkName(): String

        fun getPepProjectName(): String

        fun getRomSize(): String

        fun getPhoneMarkRegion(): String

        fun getOtaVersion(): String

        fun getPipelineRegion(): String

        fun getHardware(): String

        fun getBuildVersionName(): String

        fun isGdprType(): Boolean

        fun isSupported(): Boolean

        fun isNeedUpdateByOta(): Boolean

        fun isAssertEnabled(): Boolean

        fun isLightOs(): Boolean
    }

}
