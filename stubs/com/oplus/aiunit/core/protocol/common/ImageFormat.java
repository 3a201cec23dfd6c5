// Stand-in for the AI unit SDK's image formats (outside code, not served by a registry): a frame
// without an image is marked IGNORED.
package com.oplus.aiunit.core.protocol.common;

public enum ImageFormat {
    IGNORED;

    public int value() {
        return ordinal();
    }
}
