package com.oplus.filemanager.category.globalsearch.bean

import app.filelist.FileItem2

/**
 * The card in the search results that asks for the permission to search other apps' files.
 */
class SearchCardItem : FileItem2()
