/*
 * Receives scan output: intermediate results as Object, and a final PageResult.
 */
package com.oplus.fileservice.filelist.scanner;

import album2.PageResult;

public interface ScanListener {
    void onResult(Object obj);

    void onScanFinished(PageResult pageResult);
}
