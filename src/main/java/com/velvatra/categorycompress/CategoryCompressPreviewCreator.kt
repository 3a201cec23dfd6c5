package com.velvatra.categorycompress

import com.velvatra.categorycompress.ui.CompressParentFragment
import com.velvatra.common.filepreview.FilePreviewView
import com.velvatra.common.filepreview.PreviewCreator

/** Makes the archives page (its tabs of archive lists) for the PreviewCombineFragment that hosts it. */
class CategoryCompressPreviewCreator : PreviewCreator {
    override fun create(): FilePreviewView = CompressParentFragment()
}
