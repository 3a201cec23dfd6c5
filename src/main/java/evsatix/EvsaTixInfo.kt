/*
 * Holds a removable app's package name, label and icon bytes; equality and hashing use only the
 * package name, so entries differing in label or icon still match.
 */
package evsatix

/**
 * 可移除应用信息
 */
class EvsaTixInfo(
    val packageName: String,
    var label: String = "",
    var icon: ByteArray? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        if (packageName != (other as EvsaTixInfo).packageName) return false

        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    override fun toString(): String {
        return super.toString()
    }
}
