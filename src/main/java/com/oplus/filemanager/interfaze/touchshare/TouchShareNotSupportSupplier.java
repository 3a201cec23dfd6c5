/*
 * Supplier base for file types that cannot be shared: a share attempt shows a tip and is always
 * rejected, and no items are supplied.
 */
package com.oplus.filemanager.interfaze.touchshare;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class TouchShareNotSupportSupplier extends TouchShareSupplier {
    public TouchShareNotSupportSupplier(int fileType) {
        super(fileType);
    }

    @Override
    public boolean isShareRejected() {
        // The tip is shown on every check, before rejection is reported.
        showNotSupportedTip();
        return true;
    }

    public abstract void showNotSupportedTip();

    @Override
    public List get() {
        return CollectionsKt.emptyList();
    }
}
