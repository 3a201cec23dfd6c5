package com.velvatra.fileoperate.compress

/**
 * The compressor for a compress type (the numbers of FileUtils2.getCompressFileType): 1 zip, the
 * one archive type the app writes; null for any other.
 */
object CompressFactory {

    @JvmStatic
    fun getCompressor(compressType: Int): CompressHelper? = when (compressType) {
        1 -> ZipCompressHelper()
        else -> null
    }
}
