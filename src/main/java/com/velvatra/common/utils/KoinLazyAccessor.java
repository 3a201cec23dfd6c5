/*
 * Unwraps Kotlin Lazy values through static helpers and, as a KoinComponent, reaches the Koin
 * container via the interface's default implementation.
 */
package com.velvatra.common.utils;

import kotlin.Lazy;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class KoinLazyAccessor implements KoinComponent {
    public static final KoinLazyAccessor INSTANCE = new KoinLazyAccessor();

    public static final <T> T getLazyValue(Lazy<? extends T> lazyValue) {
        return resolveValue(lazyValue);
    }

    public static final <T> T resolveValue(Lazy<? extends T> lazyValue) {
        // A Lazy computes its value on first access and returns the same one afterward.
        return lazyValue.getValue();
    }

    @Override // org.koin.core.component.KoinComponent
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
