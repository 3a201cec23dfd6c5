package com.velvatra.fileoperate.decompress

class DecompressFileData(data:String,fileSize:Long,calcMode:Boolean):BaseDecompressFile() {
    init {
        mData = data
        size = fileSize
        // Runs last, so normalizePath sees mData already assigned.
        normalizePath(calcMode)
    }

}
