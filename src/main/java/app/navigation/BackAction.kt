package app.navigation

import app.fileops.path.FilePathHelper
import predictiveback.BackHandler

/**
 * Takes the back gesture while the path bar can still go up a level, so back leaves a sub folder
 * before it leaves the page.
 */
class BackAction(private val helper: FilePathHelper, val showRoot: Boolean) : BackHandler {
    override fun shouldIntercept(): Boolean = helper.canGoUp()
}
