package appstore;

/**
 * Stand-in for the app store SDK's (OAPS) region prefixes, which can't be had: with no app store
 * on the device no region has a store link, so every prefix is empty (OapsUtils reads "" as
 * "unsupported region").
 */
public final class RegionPrefix {
    private RegionPrefix() {
    }

    public static String getIndiaPrefix() {
        return "";
    }

    public static String getDefaultPrefix() {
        return "";
    }
}
