package backaction

import app.fileops.path.FilePathHelper
import predictiveback.BackHandler

/** The name the file browser gives a back checker ([BackHandler]). */
typealias BackAction = BackHandler

/**
 * The back checker the file browser registers for [path] while searching: takes the back gesture
 * while the browsed path can still go up a level, so back walks up the folders first.
 */
class PathBackAction(
    private val pathHelper: FilePathHelper,
    val path: String,
    val showRoot: Boolean
) : BackAction {
    override fun shouldIntercept(): Boolean = pathHelper.canGoUp()
}
