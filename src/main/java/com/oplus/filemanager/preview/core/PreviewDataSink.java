/*
 * Single-method contract for handing an untyped collection to a receiver.
 */
package com.oplus.filemanager.preview.core;

import java.util.Collection;

public interface PreviewDataSink {
    void setItems(Collection collection);
}
