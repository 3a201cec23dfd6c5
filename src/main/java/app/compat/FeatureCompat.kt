/*
 * Reports device and ROM capabilities as booleans. Most values sit in lazy properties that are
 * computed on first read and then kept for the life of the process, so they do not follow later
 * runtime changes. Many of them delegate to provider, a FeatureProvider picked once by SDK level.
 * Others query PackageManager system features, ModelUtils or UIConfigMonitor through
 * MyApplication.getContext(), so the application context must exist before the first read.
 * isCurrentSmallScreen, isSdk34OrLater and isSupportZoomWindow are computed again on every call.
 */
package app.compat

import android.os.Build
import com.velvatra.common.MyApplication
import com.velvatra.common.helper.uiconfig.UIConfigMonitor
import com.velvatra.common.utils.CustomizeRestrictionUtil
import com.velvatra.common.utils.LogUtils
import com.velvatra.common.utils.ModelUtils
import com.velvatra.common.utils.VersionUtils
import app.gallery.query.OPlusFeatureCompatQ
import app.gallery.FeatureCompat as OPlusFeatureCompatR

object FeatureCompat {
    /**
     * The first read triggers provider selection if it has not happened yet, and every later read
     * returns that first answer.
     */
    private val popularFold: Boolean by lazy {
        provider.isPopularFold()
    }

    @JvmStatic
    fun isPopularFold(): Boolean = popularFold

    private val lightVersion: Boolean by lazy {
        // byKey and byProperties are both computed and logged before the provider check runs, even
        // when that check alone would already make the result true.
        val byKey = ModelUtils.isLightDevice(MyApplication.getContext())
        val byProperties = PropertyCompat.isPropertyT()
        LogUtils.debugWithTag(
            "FeatureCompat",
            "isLightVersion = $byKey; lightOSByProperties = $byProperties"
        )
        // Any one of the three sources is enough: a provider answer of false with byKey true still
        // gives true.
        provider.isLightOsRom() || byKey || byProperties
    }

    @JvmStatic
    fun isLightVersion(): Boolean = lightVersion

    /**
     * Cached once, so this reflects whether the device is foldable at all, not its current fold
     * state as isCurrentSmallScreen does; it is true only when the device is neither a tablet nor
     * foldable.
     */
    private val smallScreenPhone: Boolean by lazy {
        val context = MyApplication.getContext()
        val isTablet = ModelUtils.isTablet()
        val isFoldable =
            UIConfigMonitor.getInstance().isFoldable(context)
        // Logged at error level even though the message only reports values.
        LogUtils.errorWithTag(
            "FeatureCompat",
            "isSmallScreenPhone osVersion:${VersionUtils.getColorOsRevision()} isTablet:$isTablet isFold:$isFoldable"
        )
        !isTablet && !isFoldable
    }

    @JvmStatic
    fun isNotTabletOrFold(): Boolean = smallScreenPhone

    private val nfcEse: Boolean by lazy {
        // The result depends only on the system feature declared in PackageManager, so it does not
        // change while the process runs.
        MyApplication.getContext().packageManager.hasSystemFeature("com.oplus.hardware.secure_element.nfc_ese")
    }

    @JvmStatic
    fun isNfcEse(): Boolean = nfcEse

    private val narrowFold: Boolean by lazy {
        provider.isNarrowFold()
    }

    private val largeScreenOs: Boolean by lazy {
        provider.isLargeScreenOs()
    }

    @JvmStatic
    fun isLargeScreenOs(): Boolean = largeScreenOs

    private val sdk29: Boolean by lazy {
        VersionUtils.getColorOsRevision() >= 29
    }

    private val aboveSdk29: Boolean by lazy {
        VersionUtils.getColorOsRevision() > 29
    }

    fun isSdk34OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= 34
    }

    private val oplusSmallScreen: Boolean by lazy {
        provider.isOplusSmallScreen()
    }

    @JvmStatic
    fun isOplusSmallScreen(): Boolean = oplusSmallScreen

    private val ese2: Boolean by lazy {
        MyApplication.getContext().packageManager.hasSystemFeature("com.oplus.hardware.secure_element.ese2")
    }

    @JvmStatic
    fun isEse2(): Boolean = ese2

    private val secureEse: Boolean by lazy {
        provider.isSecureEse()
    }

    @JvmStatic
    fun isSecureEse(): Boolean = secureEse

    /**
     * Reading this forces lightVersion and oplusSmallScreen to be computed: a light version that
     * is not a small screen gives true, and any other combination gives false.
     */
    private val foldNotSmall: Boolean by lazy {
        lightVersion && !oplusSmallScreen
    }

    @JvmStatic
    fun isFoldNotSmall(): Boolean = foldNotSmall

    /**
     * Needs revision 26 or higher, and then both the minor and major values must be at least 29:
     * minor 29 with major 28 gives false.
     */
    private val flexibleWindowSdk: Boolean by lazy {
        isSdk34OrLater()
        var result = false
        if (VersionUtils.getColorOsRevision() >= 26) {
            val sdkVersion = VersionUtils.getColorOsMinor()
            val sdkSubVersion = VersionUtils.getColorOsMajor()
            LogUtils.debugWithTag(
                "FeatureCompat",
                "isApplicableForFlexibleWindow SDK_VERSION:$sdkVersion SDK_SUB_VERSION:$sdkSubVersion"
            )
            if (sdkVersion >= 29 && sdkSubVersion >= 29) result = true
        }
        result
    }

    @JvmStatic
    fun isFlexibleWindowSdk(): Boolean = flexibleWindowSdk

    private val nonPlatformFlex: Boolean by lazy {
        // True only when the provider reports flex without overlay and CustomizeRestrictionUtil
        // does not report the private safe as disabled.
        provider.isFlexWithoutOverlay() && !CustomizeRestrictionUtil.isPrivateSafeDisabled()
    }

    @JvmStatic
    fun isNonPlatformFlex(): Boolean = nonPlatformFlex

    private val specialRom: Boolean by lazy {
        provider.isSpecialRom()
    }

    @JvmStatic
    fun isSpecialRom(): Boolean = specialRom

    private val linearMotor: Boolean by lazy {
        provider.isLinearMotor()
    }

    @JvmStatic
    fun isLinearMotor(): Boolean = linearMotor

    private val foldableDevice: Boolean by lazy {
        provider.isFoldableDevice()
    }

    @JvmStatic
    fun isFoldableDevice(): Boolean = foldableDevice

    private val mediaScan: Boolean by lazy {
        provider.isMediaScan()
    }

    @JvmStatic
    fun isMediaScan(): Boolean = mediaScan

    private val skinSupported: Boolean by lazy {
        provider.isSkinSupported()
    }

    @JvmStatic
    fun isSkinSupported(): Boolean = skinSupported

    private val flexibleDevice: Boolean by lazy {
        provider.isFlexibleDevice()
    }

    @JvmStatic
    fun isFlexibleDevice(): Boolean = flexibleDevice

    private val oneplusCompany: Boolean by lazy {
        val result = MyApplication.getContext().packageManager.hasSystemFeature(
            "oplus.companyname.not.support"
        )
        LogUtils.debugWithTag("FeatureCompat", "isHasOnePlusCompanyFeature $result")
        result
    }

    private val singleFold: Boolean by lazy {
        provider.isSingleFold()
    }

    @JvmStatic
    fun isSingleFold(): Boolean = singleFold

    private val wideScreen: Boolean by lazy {
        provider.isWideScreen()
    }

    @JvmStatic
    fun isWideScreen(): Boolean = wideScreen

    private val multiWindow: Boolean by lazy {
        provider.isMultiWindow()
    }

    @JvmStatic
    fun isMultiWindow(): Boolean = multiWindow

    /**
     * Not cached: each call reads the SDK level again, and level 30 or higher gives true.
     */
    @JvmStatic
    fun isSupportZoomWindow(): Boolean = VersionUtils.isSdkAtLeast30()

    private val platformIntact: Boolean by lazy {
        provider.isPlatformIntact()
    }

    @JvmStatic
    fun isPlatformIntact(): Boolean = platformIntact

    private val foldAnimation: Boolean by lazy {
        provider.isFoldAnimation()
    }

    @JvmStatic
    fun isFoldAnimation(): Boolean = foldAnimation

    private val versionPairValue: Pair<String, String>? by lazy {
        // May be null, and a null result is cached like any other, so the provider is not asked a
        // second time.
        provider.getVersionPair()
    }

    @JvmStatic
    fun getVersionPair(): Pair<String, String>? = versionPairValue

    private val sdk34Feature: Boolean by lazy {
        provider.isSdk34Feature()
    }

    @JvmStatic
    fun isSdk34Feature(): Boolean = sdk34Feature

    /**
     * Recomputed on every call so that it follows the current fold and screen state. A tablet
     * returns false before any fold state is read.
     */
    @JvmStatic
    fun isCurrentSmallScreen(): Boolean {
        val context = MyApplication.getContext()
        val isTablet = ModelUtils.isTablet()
        if (isTablet) {
            return false
        }
        val foldState = UIConfigMonitor.getInstance().getFoldState(context)
        val smallScreen = UIConfigMonitor.isSmallScreen()
        LogUtils.debugWithTag(
            "FeatureCompat",
            "isSmallScreenPhone isTablet:$isTablet foldState: $foldState smallScreen:$smallScreen"
        )
        // Fold state 0 is never small, 1 depends on the current screen, anything else is small.
        return when (foldState) {
            0 -> false
            1 -> smallScreen
            else -> true
        }
    }

    /**
     * SDK level 30 or higher uses OPlusFeatureCompatR and anything lower uses OPlusFeatureCompatQ,
     * so both must implement FeatureProvider.
     */
    private val providerSelector: FeatureProvider by lazy {
        if (VersionUtils.isSdkAtLeast30()) {
            OPlusFeatureCompatR
        } else {
            OPlusFeatureCompatQ
        }
    }

    /**
     * Every access returns the single instance held by providerSelector. The lazy properties above
     * read this, so the first of them to be read also makes the selection.
     */
    val provider: FeatureProvider
        get() = providerSelector

    /**
     * Contract for one ROM generation's feature answers. FeatureCompat reads each method through a
     * lazy property, so from here each method is asked at most once per process.
     */
    interface FeatureProvider {
        fun isPopularFold(): Boolean

        fun isLightOsRom(): Boolean

        fun isWideScreen(): Boolean

        fun isNarrowFold(): Boolean

        fun isLargeScreenOs(): Boolean

        fun isSecureEse(): Boolean

        fun isSpecialRom(): Boolean

        fun isFlexWithoutOverlay(): Boolean

        fun isLinearMotor(): Boolean

        fun isFoldableDevice(): Boolean

        fun isMediaScan(): Boolean

        fun isSkinSupported(): Boolean

        fun isFlexibleDevice(): Boolean

        fun isSingleFold(): Boolean

        fun isOplusSmallScreen(): Boolean

        fun isMultiWindow(): Boolean

        fun getVersionPair(): Pair<String, String>?

        fun isPlatformIntact(): Boolean

        fun isFoldAnimation(): Boolean

        fun isSdk34Feature(): Boolean
    }

    /** The private safe's app for Android 12 and later is installed. */
    @JvmStatic
    fun isPrimaryFeatureEnabled(): Boolean = isInstalled(filesafe.AbstractDecompressor.SAFE_PACKAGE_S)

    /** The older private safe's app (up to Android 11) is installed. */
    @JvmStatic
    fun isSecondaryFeatureEnabled(): Boolean = isInstalled(filesafe.AbstractDecompressor.SAFE_PACKAGE_R)

    /**
     * Installation is judged by whether a launch intent exists, so a package with no launcher
     * activity counts as not installed.
     */
    private fun isInstalled(packageName: String): Boolean =
        MyApplication.getContext().packageManager.getLaunchIntentForPackage(packageName) != null
}
