/*
 * Creates the document thumbnail factory by reflection so that a failed load yields null instead
 * of an exception. The lazy field is computed once, on first access, by FactoryInitializer.
 * loadFactory catches any Throwable from construction, logs it only when the thumbnail config flag
 * is on, and returns null on failure or on a wrong type.
 */
package com.velvatra.thumbnail;

import com.velvatra.thumbnail.doc.wps.IWpsDocThumbnailFactory;
import com.velvatra.thumbnail.doc.wps.WpsDocThumbnailFactory;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import docsupport.DocLogger;

public abstract class WpsDocThumbnailDelegate {

    public static final Lazy lazyFactory = LazyKt.lazy(FactoryInitializer.INSTANCE);

    // Instantiates the factory reflectively; returns null on failure.
    public static final IWpsDocThumbnailFactory loadFactory() {
        Object result;
        try {
            Object instance = WpsDocThumbnailFactory.class.getDeclaredConstructor().newInstance();
            result = instance instanceof IWpsDocThumbnailFactory ? (IWpsDocThumbnailFactory) instance : null;
        } catch (Throwable throwable) {
            // Holds the failure in the same variable as a success, and the instanceof checks below
            // tell the two apart.
            result = ResultKt.createFailure(throwable);
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null && ThumbnailManager.WpsDocConfigs.getEnableThumbnail()) {
            DocLogger.debug("WpsDocThumbnailDelegate", "loadFactory: can not load WpsDocThumbnailFactory! err=" + failure);
        }
        if (result instanceof Result.Failure) {
            return null;
        }
        return (IWpsDocThumbnailFactory) result;
    }
}
