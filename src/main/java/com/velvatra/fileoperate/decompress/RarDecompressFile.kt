/*
 * Wraps one RAR header as a preview entry, copying its path, unpacked size and modification time;
 * with a null header these keep their defaults.
 */
package com.velvatra.fileoperate.decompress

import de.innosystec.unrar.rarfile.FileHeader
import java.io.File

class RarDecompressFile(val mHeader: FileHeader?) : BaseDecompressFile() {

    init {
        mHeader?.let {
            path = getNormalizedPath(mHeader)
            size = mHeader.fullUnpackSize
            modifiedTime = mHeader.mTime.time
            normalizePath(mHeader.isDirectory)
        }

    }

    companion object {
        /**
         * Takes the wide name for Unicode file headers and turns each backslash into the platform
         * separator.
         */
        fun getNormalizedPath(rarHeader: FileHeader): String {
            val fileNameW =
                if (rarHeader.isFileHeader && rarHeader.isUnicode) rarHeader.fileNameW else rarHeader.fileNameString
            return fileNameW!!.replace("\\\\".toRegex(), File.separator)
        }
    }

}
