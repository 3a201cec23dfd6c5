package synergy

import android.view.MotionEvent

/**
 * The input device a touch came from, by name (for example "PC_UIBC" for a PC's input).
 */
object SynergyDeviceUtils {
    fun getInputDevice(event: MotionEvent?): String? = event?.device?.name
}
