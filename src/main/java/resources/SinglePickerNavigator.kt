/*
 * Routes picker navigation to SinglePickerActivity and treats any other context, or null, as not a
 * single picker.
 */
package resources

import android.content.Context
import com.oplus.filemanager.filechoose.ui.singlepicker.SinglePickerActivity
import navigation.PickerNavigator

object SinglePickerNavigator : PickerNavigator {

    override fun isSinglePicker(context: Context?): Boolean =
        context is SinglePickerActivity

    /**
     * Any other context is ignored here and in showPath.
     */
    override fun goBack(context: Context?) {
        (context as? SinglePickerActivity)?.onBackPressed()
    }

    override fun showPath(context: Context?, path: String) {
        (context as? SinglePickerActivity)?.showPickerAtPath(path)
    }
}
