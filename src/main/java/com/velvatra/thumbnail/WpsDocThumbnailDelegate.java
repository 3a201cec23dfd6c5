package com.velvatra.thumbnail;

import com.velvatra.thumbnail.doc.wps.IWpsDocThumbnailFactory;
import com.velvatra.thumbnail.doc.wps.WpsDocThumbnailFactory;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import docsupport.DocLogger;

public abstract class WpsDocThumbnailDelegate {

    /**
     * The factory is created at most once, on first access.
     */
    public static final Lazy lazyFactory = LazyKt.lazy(FactoryInitializer.INSTANCE);

    // Instantiates the factory reflectively; returns null on failure.
    public static final IWpsDocThumbnailFactory loadFactory() {
        Object objConstructor_impl;
        try {
            Result.Companion companion = Result.Companion;
            // Building the factory by reflection lets any failure be caught as a Throwable,
            // including a missing class or a throwing constructor.
            Object objNewInstance = WpsDocThumbnailFactory.class.getDeclaredConstructor().newInstance();
            // An instance that does not implement the interface still counts as a success, with a
            // null value.
            objConstructor_impl = objNewInstance instanceof IWpsDocThumbnailFactory ? (IWpsDocThumbnailFactory) objNewInstance : null;
        } catch (Throwable th2) {
            Result.Companion companion2 = Result.Companion;
            objConstructor_impl = ResultKt.createFailure(th2);
        }
        Throwable thExceptionOrNull_impl = objConstructor_impl instanceof Result.Failure ? ((Result.Failure) objConstructor_impl).exception : null;
        // Failures are logged only while WPS document thumbnails are enabled.
        if (thExceptionOrNull_impl != null && ThumbnailManager.WpsDocConfigs.getEnableThumbnail()) {
            DocLogger.debug("WpsDocThumbnailDelegate", "loadFactory: can not load WpsDocThumbnailFactory! err=" + thExceptionOrNull_impl);
        }
        if (objConstructor_impl instanceof Result.Failure) {
            return null;
        }
        return (IWpsDocThumbnailFactory) objConstructor_impl;
    }
}
