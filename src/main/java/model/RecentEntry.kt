package model

import app.filelist.FileItem2

/** An entry of the recent files list: a file, a day group or a group's date header. */
typealias RecentEntry = FileItem2
