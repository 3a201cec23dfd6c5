package cloud

import android.content.Context

/**
 * The cloud drive module's entry for sending files to the cloud, registered with Koin by that
 * module when it is present: it names the package of the cloud service app.
 */
interface CloudServiceProvider {
    fun getServiceName(context: Context): String?
}
