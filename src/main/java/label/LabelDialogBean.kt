/*
 * Holds a dialog type, an optional button-click listener and an optional previous name, with value
 * equality and hashing over all three fields. clearResultListener drops only the listener
 * reference and keeps the type and name.
 */
package label

import com.velvatra.fileoperate.base.BaseFileNameDialog

class LabelDialogBean(
    var type: Int = TYPE_CREATE,
    var resultListener: BaseFileNameDialog.OnDialogButtonClickListener?,
    var oldName: String? = null,
) {

    fun clearResultListener() {
        resultListener = null
    }

    override fun toString(): String {
        return "LabelDialogBean(type=$type, resultListener=$resultListener, oldName=$oldName)"
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LabelDialogBean) return false

        if (type != other.type) return false
        // Listeners are compared with their own equals, so two beans holding different listener
        // instances are unequal unless that listener type defines equality otherwise.
        if (resultListener != other.resultListener) return false
        if (oldName != other.oldName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // A null listener or name adds 0 to the hash, so beans that equals treats as equal also
        // hash alike.
        result = 31 * result + (resultListener?.hashCode() ?: 0)
        result = 31 * result + (oldName?.hashCode() ?: 0)
        return result
    }


    companion object {
        const val TYPE_CREATE = 1
    }
}
