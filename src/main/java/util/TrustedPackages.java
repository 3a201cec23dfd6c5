package util;

/**
 * The app store packages that CallbackProvider lets delete and invoke callbacks, in the order the
 * app store code tries them. No third store is known, so the tertiary entry is empty and matches
 * no caller.
 */
public abstract class TrustedPackages {
    public static String getPrimaryTrustedPackage() {
        return "com.heytap.market";
    }

    public static String getSecondaryTrustedPackage() {
        return "com.oppo.market";
    }

    public static String getTertiaryTrustedPackage() {
        return "";
    }
}
