package app.filelist

/** The name the search lists give the file lists' item animator. */
typealias SlideFadeItemAnimator = app.sidenav.animation.SlideItemAnimator
