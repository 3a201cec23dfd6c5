package privacy

import java.io.InputStream

/**
 * Where an allow-list XML document is read from, and the version of the document read last.
 */
abstract class XmlSource {
    var version: Int = 0
        private set

    /** The document, or null when there is none to read. */
    abstract fun openInputStream(): InputStream?

    fun updateVersion(version: Int) {
        this.version = version
    }
}
