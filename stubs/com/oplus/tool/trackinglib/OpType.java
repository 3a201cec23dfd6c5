package com.oplus.tool.trackinglib;

/** Stands in for the vendor media-tracking library's operation names (com.oplus.tool.trackinglib), which can't be had. */
public final class OpType {
    public static final String DELETE = "delete";
    public static final String RENAME = "rename";
    public static final String MOVE_TO = "move_to";

    private OpType() {
    }
}
