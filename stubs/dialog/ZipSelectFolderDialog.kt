// Stand-in for the dialog kit's decompress-destination dialog (not served), under the name the project's files import.
package dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import com.velvatra.common.StringRes

/**
 * Stand-in for the dialog kit's decompress-destination dialog: it shows where an archive would be
 * decompressed ([dest]) and offers to pick another folder (positive button), to decompress there
 * (neutral button) or to cancel. The caller's listener gets the button that was pressed.
 */
object ZipSelectFolderDialog {

    @JvmStatic
    fun create(
        context: Context,
        cancelable: Boolean,
        listener: DialogInterface.OnClickListener,
        title: String?,
        dest: String?
    ): Dialog {
        val dialog = AlertDialogBuilder(context)
            .setTitle(if (title.isNullOrEmpty()) context.getString(StringRes.menu_file_list_decompress) else title)
            .setMessage(dest)
            .setPositiveButton(StringRes.storage_location, listener)
            .setNeutralButton(StringRes.unzip, listener)
            .setNegativeButton(StringRes.dialog_cancel, listener)
            .setCancelable(cancelable)
            .create()
        dialog.show()
        return dialog
    }
}
