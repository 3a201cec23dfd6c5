package app.compat

import app.gallery.OPlusPropertyCompat
import app.gallery.query.OplusPropertyReader
import com.velvatra.common.utils.FileManagerLog
import com.velvatra.common.utils.VersionUtils

/**
 * Each value is read from the provider at most once per process and cached. The plain getters
 * below only return those cached values.
 */
object PropertyCompat {
    /**
     * Chosen once from the SDK level: one reader on 30 and above, the other below.
     */
    private val sLazyProvider by lazy {
        if(VersionUtils.isSdkAtLeast30()){
          OPlusPropertyCompat
        }else{
            OplusPropertyReader
        }
    }
    /**
     * The value comes from getModelName. Choose a property by the provider method it calls, not by
     * its name.
     */
    val versionNameProperty by lazy {
        sLazyProvider.getModelName()
    }

    val buildNameProperty by lazy {
        sLazyProvider.getFlagOName()
    }

    val osNameProperty by lazy {
        sLazyProvider.getRegionName()
    }

    val regionNameProperty by lazy {
        sLazyProvider.getBrandName()
    }

    val brandNameProperty by lazy {
        sLazyProvider.getFlagSName()
    }

    val modelNameProperty by lazy {
        sLazyProvider.getBuildName()
    }

    val colorOsNameProperty by lazy {
        sLazyProvider.getFlagMName()
    }

    val sdkNameProperty by lazy {
        sLazyProvider.getVersionName()
    }

    val flagCProperty by lazy {
        sLazyProvider.getOsName()
    }

    /**
     * This is the only value not taken from the provider. It is logged once, on first read.
     */
    val colorOsVersionCodeProperty by lazy {
        VersionUtils.getColorOSRevision().also {
            FileManagerLog.debugWithTag("PropertyCompat", "sColorOSVersionCode: $it")
        }
    }

    val flagFProperty by lazy {
        sLazyProvider.isFlagG()
    }

    val flagVProperty by lazy {
        sLazyProvider.getFlagPName()
    }

    val flagNProperty by lazy {
        sLazyProvider.isFlagN()
    }

    val flagLProperty by lazy {
        sLazyProvider.isFlagL()
    }

    val flagDProperty by lazy {
        sLazyProvider.isFlagD()
    }

    /**
     * True only for an exact, case-sensitive match with "rsa4-tier3". The raw name is logged
     * alongside the result.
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
        sLazyProvider.isFlagT()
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
        sLazyProvider.getFlagRName()
    }

    val colorOsVersionCode: Int
        get() {
            return colorOsVersionCodeProperty
        }

    val propertyL: Boolean
        get() {
            return flagLProperty
        }

    val propertyT: Boolean
        get() {
            return flagTProperty
        }

    val propertyD: Boolean
        get() {
            return flagDProperty
        }

    val propertyN: Boolean
        get() {
            return flagNProperty
        }

    /**
     * Returns flagFProperty, which holds isFlagG().
     */
    val propertyG: Boolean
        get() {
            return flagFProperty
        }

    val propertyF: String
        get() {
            return brandNameProperty
        }

    val propertyS: String
        get() {
            return colorOsNameProperty
        }

    val propertyE: String
        get() {
            return modelNameProperty
        }

    /**
     * Each member is invoked at most once, through the lazy properties above.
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

        fun getFlagRName(): String

        fun getFlagMName(): String

        fun getFlagSName(): String

        fun getFlagPName(): String

        fun getFlagOName(): String

        fun getBuildVersionName(): String

        fun isFlagL(): Boolean

        fun isFlagN(): Boolean

        fun isFlagD(): Boolean

        fun isFlagG(): Boolean

        fun isFlagT(): Boolean
    }

}
