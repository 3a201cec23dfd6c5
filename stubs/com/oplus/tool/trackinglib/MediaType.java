package com.oplus.tool.trackinglib;

/** Stands in for the vendor media-tracking library's media kinds (com.oplus.tool.trackinglib), which can't be had. */
public final class MediaType {
    public static final String MEDIA_TYPE_IMAGE = "image";

    private MediaType() {
    }
}
