// Stand-in for the vendor framework's com.oplus.content.OplusFeatureConfigManager (outside code that
// can't be had): a stock device declares none of the vendor's features.
package com.oplus.content;

public final class OplusFeatureConfigManager {
    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    private OplusFeatureConfigManager() {
    }

    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean hasFeature(String name) {
        return false;
    }
}
