package app.navigation

import app.fileops.path.FilePathHelper
import predictiveback.BackHandler

/**
 * The back checker of a browsed path: takes the back gesture while [pathHelper] can still go up a
 * level, so back walks up the folders instead of leaving the screen. [showRoot] tells whether the
 * path was the root when the checker was made.
 */
open class BackAction(
    private val pathHelper: FilePathHelper,
    val showRoot: Boolean
) : BackHandler {

    override fun shouldIntercept(): Boolean = pathHelper.canGoUp()
}
