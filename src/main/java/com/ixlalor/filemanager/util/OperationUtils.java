/*
 * Runs the given Kotlin function at once on the caller's thread, discarding its Unit result.
 */
package com.ixlalor.filemanager.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OperationUtils {
    public static final void runOperation(Function0<Unit> operation) {
        operation.invoke();
    }
}
