package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2

/**
 * The deep-search tips row that ends a category's result list.
 */
class FileItem : FileItem2()
