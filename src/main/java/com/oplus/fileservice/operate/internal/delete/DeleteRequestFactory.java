package com.oplus.fileservice.operate.internal.delete;

import java.util.List;

import operate.OperationResult;

/**
 * Creates a delete task for the given strings and returns its OperationResult.
 */
public interface DeleteRequestFactory {
    OperationResult createDeleteTask(List<String> list);
}
