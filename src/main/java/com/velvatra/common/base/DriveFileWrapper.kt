package com.velvatra.common.base

import app.filelist.FileItem2

/**
 * A cloud-drive file as a search result carries it; the search screens hand a selection of these
 * to the cloud document API.
 */
open class DriveFileWrapper : FileItem2()
