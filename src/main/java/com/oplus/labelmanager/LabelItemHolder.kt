package com.oplus.labelmanager

import filebean.FileItem
import filelabel.FileLabel

/**
 * A FileItem that also carries the FileLabel it holds.
 */
class LabelItemHolder(var label: FileLabel) : FileItem()
