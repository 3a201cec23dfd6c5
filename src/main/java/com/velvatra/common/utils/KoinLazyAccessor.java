package com.velvatra.common.utils;

import lazy.LazyValue;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class KoinLazyAccessor implements KoinComponent {
    public static final KoinLazyAccessor INSTANCE = new KoinLazyAccessor();

    public static final Object getValue(LazyValue lazyValue) {
        return resolveValue(lazyValue);
    }

    /**
     * lazyValue must be non-null.
     */
    public static final Object resolveValue(LazyValue lazyValue) {
        return lazyValue.getValue();
    }

    @Override // org.koin.core.component.KoinComponent
    public Koin getKoin() {
        // Uses KoinComponent's default lookup of the Koin instance.
        return KoinComponent.DefaultImpls.getKoin(this);
    }
}
