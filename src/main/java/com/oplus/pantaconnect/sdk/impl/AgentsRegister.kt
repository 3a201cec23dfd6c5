package com.oplus.pantaconnect.sdk.impl

import callback.OneArgCallback
import com.oplus.pantaconnect.agents.InternalAgentClient
import com.oplus.pantaconnect.agents.Role

/**
 * Registers this process's agents with the connection service, and removes them.
 */
interface AgentsRegister {
    fun registerAgents(agentId: String, channelName: String, role: Role, payloadHandler: OneArgCallback): InternalAgentClient

    fun unregisterAgents(agentId: String): InternalAgentClient
}
