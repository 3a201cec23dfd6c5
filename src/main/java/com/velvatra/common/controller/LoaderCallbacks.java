/*
 * Callbacks for a content load: the implementer supplies the ContentLoader and receives the
 * result, while the start, cancel and destroy notifications default to doing nothing.
 */
package com.velvatra.common.controller;

import app.filelist.ContentLoader;

public interface LoaderCallbacks {

    ContentLoader onCreateLoader();

    void onLoadComplete(Object result);

    default void onLoadCanceled() {
    }

    default void onLoadStart() {
    }

    default void onLoadDestroy() {
    }

    /**
     * Each helper ignores its argument, so calling any of them has no effect.
     */
    public abstract static class LoaderCallbacksHelper {
        public static void onLoaderStartedHelper(LoaderCallbacks loaderCallbacks) {
            /*does nothing*/
        }

        public static void onLoaderStoppedHelper(LoaderCallbacks loaderCallbacks) {
            /*does nothing*/
        }

        public static void onLoaderResetHelper(LoaderCallbacks loaderCallbacks) {
            /*does nothing*/
        }
    }
}
