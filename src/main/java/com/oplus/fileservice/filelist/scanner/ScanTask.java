/*
 * Base scan job: execute runs it, and getScanResult exposes its PageResult.
 */
package com.oplus.fileservice.filelist.scanner;

import album2.PageResult;

public abstract class ScanTask {
    public abstract void execute();

    public abstract PageResult getScanResult();
}
