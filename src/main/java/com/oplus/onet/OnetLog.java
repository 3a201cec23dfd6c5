package com.oplus.onet;

/**
 * Builds the text of the ONet classes' log lines and toString() output.
 */
public final class OnetLog {
    private OnetLog() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
