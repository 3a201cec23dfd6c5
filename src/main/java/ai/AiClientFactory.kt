/*
 * Creates AiClient instances through the a_2.a_3 factory override. The override requires non-null
 * options, then delegates to createClient, which uses neither the settings nor the options.
 */
package ai

import android.content.Context
import android.os.Looper
import com.oplus.ocs.base.common.api.a_2
import com.google.common.base.Preconditions
import tj.ClientSettings

class AiClientFactory : a_2.a_3() {

    override fun a(
        context: Context,
        looper: Looper,
        clientSettings: ClientSettings,
        options: Any?
    ): a_2.e_2 {
        // Options are only checked here; createClient receives null in their place.
        Preconditions.checkNotNull(options)
        return createClient(context, looper, clientSettings, null)
    }

    fun createClient(
        context: Context,
        looper: Looper,
        clientSettings: ClientSettings,
        options: a_2.c_2.a_3?
    ): a_2.e_2 {
        return AiClient(context, looper)
    }
}
