package com.oplus.backup.sdk.host.listener;

import android.os.Bundle;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): the keys under which a
 * plugin reports its progress and result to the host.
 */
public final class ProgressHelper {
    public static final String BR_RESULT = "br_result";
    public static final String MAX_COUNT = "max_count";
    public static final String COMPLETED_COUNT = "completed_count";
    public static final String PREVIEW_DATA_SIZE = "preview_data_size";

    private ProgressHelper() {
    }

    public static void putBRResult(Bundle bundle, int result) {
        bundle.putInt(BR_RESULT, result);
    }

    public static void putMaxCount(Bundle bundle, int count) {
        bundle.putInt(MAX_COUNT, count);
    }

    public static void putCompletedCount(Bundle bundle, int count) {
        bundle.putInt(COMPLETED_COUNT, count);
    }

    public static void putPreviewDataSize(Bundle bundle, long size) {
        bundle.putLong(PREVIEW_DATA_SIZE, size);
    }
}
