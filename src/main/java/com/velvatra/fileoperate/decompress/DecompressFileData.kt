package com.velvatra.fileoperate.decompress

class DecompressFileData(data:String,fileType:Int,calcMode:Boolean):BaseDecompressFile() {
    init {
        mData = data
        this.fileType = fileType
        size = 0
        // Runs last, so normalizePath sees mData and fileType already assigned.
        normalizePath(calcMode)
    }

}
