/*
 * Subclasses c_2 with the given context and looper and reports the fixed client name "AI_CLIENT".
 */
package ai

import android.content.Context
import android.os.Looper
import com.oplus.ocs.base.common.api.c_2

class AiClient(context: Context, looper: Looper) : c_2(
    context,
    looper
) {
    override fun getClientName(): String {
        return "AI_CLIENT"
    }
}
