/*
 * A FileItem that also carries a mutable FileLabel.
 */
package com.oplus.labelmanager

import app.filelist.FileItem
import entity.FileLabel

class LabelItemHolder(var label: FileLabel) : FileItem()
