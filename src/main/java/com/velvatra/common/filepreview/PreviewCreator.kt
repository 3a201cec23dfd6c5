package com.velvatra.common.filepreview

/** Makes the list page that a [PreviewCombineFragment] shows beside its preview. */
interface PreviewCreator {
    fun create(): FilePreviewView
}
