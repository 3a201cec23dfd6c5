/*
 * Stateless factory object; every invocation constructs a new SlideItemAnimator.
 */
package com.oplus.filebrowser

import app.sidenav.animation.SlideItemAnimator

internal object NewInstanceSupplier : Function0<SlideItemAnimator> {
    override fun invoke(): SlideItemAnimator {
        return SlideItemAnimator()
    }
}
