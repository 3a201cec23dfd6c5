// Stand-in for the index and search (DMP) SDK's initialization settings (outside code, not served
// by a registry): the index types the app searches and its analyzer settings.
package com.oplus.dmp.sdk;

import com.oplus.dmp.sdk.analyzer.local.dict.entity.LocalAnalyzerConfigure;

import java.util.Arrays;

public final class InitConfig {
    private final int[] indexTypes;
    private final LocalAnalyzerConfigure analyzerConfigure;

    public InitConfig(int[] indexTypes, LocalAnalyzerConfigure analyzerConfigure) {
        this.indexTypes = indexTypes;
        this.analyzerConfigure = analyzerConfigure;
    }

    @Override
    public String toString() {
        return "InitConfig(indexTypes=" + Arrays.toString(indexTypes) + ", analyzer=" + analyzerConfigure + ")";
    }
}
