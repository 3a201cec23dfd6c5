package feature

/**
 * A feature the host may hand in through the Injector; NormalFileOperateController asks it whether
 * the more-item popup's second entry is supported (none injected counts as unsupported).
 */
interface FeatureSupport {
    fun isSupported(): Boolean
}
