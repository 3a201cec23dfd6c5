/*
 * Releases the shared doc loader so that the next request selects a new one.
 */
package com.velvatra.thumbnail.doc

object LoaderReleaseAction : Function0<Unit> {

    override fun invoke() {
        DocThumbnailLoaderFactory.release()
    }

}
