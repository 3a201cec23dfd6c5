package backaction

import app.fileops.path.FilePathHelper

/** The name the file browser gives [app.navigation.BackAction]. */
typealias BackAction = app.navigation.BackAction

/** The back checker the file browser registers for [path] while searching. */
class PathBackAction(
    pathHelper: FilePathHelper,
    val path: String,
    showRoot: Boolean
) : BackAction(pathHelper, showRoot)
