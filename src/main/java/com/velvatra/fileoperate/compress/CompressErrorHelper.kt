package com.velvatra.fileoperate.compress

import com.velvatra.fileoperate.decompress.DecompressHelper
import com.velvatra.fileoperate.decompress.JarDecompressHelper
import com.velvatra.fileoperate.decompress.P7ZipDecompressHelper
import com.velvatra.fileoperate.decompress.RarDecompressHelper
import com.velvatra.fileoperate.decompress.ZipDecompressHelper

/**
 * The decompress helper for an archive type (FileUtils2.getCompressFileType): 1 zip, 3 jar, 4 rar,
 * 5 7z (also the fallback for archives the first helper can't handle); null for any other type.
 */
object CompressErrorHelper {

    @JvmStatic
    fun getDecompressHelper(compressType: Int): DecompressHelper? = when (compressType) {
        1 -> ZipDecompressHelper()
        3 -> JarDecompressHelper()
        4 -> RarDecompressHelper()
        5 -> P7ZipDecompressHelper()
        else -> null
    }
}
