/*
 * Registers and unregisters agents for the calling app with the remote service through AppIpc.
 * Each call builds an InternalAgentClient protobuf stamped with this package name and process id.
 * It sends the bytes under the method name registerAgents or unregisterAgents and returns the
 * built message without using any reply. Registration also carries the channel, role and app
 * label, and hands payloadHandler to the IPC layer.
 */
package com.oplus.pantaconnect.sdk.impl

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.oplus.pantaconnect.agents.InternalAgentClient
import com.oplus.pantaconnect.agents.Role
import com.oplus.pantaconnect.sdk.PlatformInitialization
import com.oplus.pantaconnect.sdk.ipc.AppIpc
import com.oplus.pantaconnect.sdk.logger.SdkLogger
import callback.OneArgCallback

class AgentsRegisterImpl : AgentsRegister {

    private val logger = SdkLogger.getDefault("AgentsRegisterImpl")

    /**
     * Captured once when the instance is created, so later changes to
     * PlatformInitialization.context are not seen.
     */
    private val context: Context = PlatformInitialization.context

    private val packageName: String
        get() = context.packageName

    /**
     * Recomputed on every read by looking up the app label; an unknown package logs an error and
     * yields an empty string.
     */
    internal val localAppName: String
        get() {
            val packageManager = context.packageManager
            return try {
                // API 33 and later need the ApplicationInfoFlags overload, while older versions
                // take int flags.
                val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                } else {
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                }
                packageManager.getApplicationLabel(name).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                logger.error("get app name error, " + e.message)
                ""
            }
        }

    override fun registerAgents(agentId: String, channelName: String, role: Role, payloadHandler: OneArgCallback): InternalAgentClient {
        val builder = InternalAgentClient.newBuilder()
            .setAgentId(agentId)
            .setPkg(packageName)
            .setPid(Process.myPid())
            .setChannelName(channelName)
            .setAppName(localAppName)
            .setRole(role)
        val client = builder.build()

        logger.info("register agents: $client")

        AppIpc.remoteRequest(method = "registerAgents", requestBytes = client.toByteArray(), callback = payloadHandler)
        return client
    }

    /**
     * Sets only agentId, pid and package, leaves other fields at protobuf defaults, and passes no
     * callback.
     */
    override fun unregisterAgents(agentId: String): InternalAgentClient {
        logger.info("unregister agents: $agentId")
        val builder = InternalAgentClient.newBuilder()
            .setAgentId(agentId)
            .setPid(Process.myPid())
            .setPkg(packageName)

        val client = builder.build()
        AppIpc.remoteRequest(method = "unregisterAgents", requestBytes = client.toByteArray())
        return client
    }
}
