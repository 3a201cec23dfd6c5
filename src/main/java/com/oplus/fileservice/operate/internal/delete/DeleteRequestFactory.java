package com.oplus.fileservice.operate.internal.delete;

import java.util.List;

import app.fileops.operate.FileInfo;
import operate.OperationResult;

/**
 * Creates a delete task for the given files and returns its OperationResult.
 */
public interface DeleteRequestFactory {
    OperationResult createDeleteTask(List<FileInfo> list);
}
