package app.filelist

import android.view.View
import com.coui.appcompat.checkbox.COUICheckBox

/**
 * What a holder hands its adapter to show or animate the checkbox of one row: [checkBoxBg] is the
 * view the checkbox slides in over (the folder's jump mark), [endState] the state the animation
 * ends in, [userDefault] shows the checkbox fully opaque (as every holder wants) instead of at its
 * current alpha, which is 0 while it is hidden.
 */
class ItemCheckState @JvmOverloads constructor(
    val animate: Boolean,
    val choiceMode: Boolean,
    val checkBoxBg: View?,
    val checkBox: COUICheckBox,
    val position: Int,
    val endState: Boolean = true,
    val userDefault: Boolean = true,
    val isGrid: Boolean = false,
)
