// Stand-in for the connection SDK's generated agent client message (protobuf, outside code): who
// registers an agent with the connection service, with the builder and toByteArray the SDK uses.
package com.oplus.pantaconnect.agents

import com.oplus.pantaconnect.sdk.encode

class InternalAgentClient private constructor(
    val agentId: String,
    val pkg: String,
    val pid: Int,
    val channelName: String,
    val appName: String,
    val role: Role
) {
    /**
     * Fields go out in order as fixed-width ints and writeUTF strings, with the role as its enum
     * ordinal, not in protobuf's tagged wire format.
     */
    fun toByteArray(): ByteArray = encode {
        writeUTF(agentId)
        writeUTF(pkg)
        writeInt(pid)
        writeUTF(channelName)
        writeUTF(appName)
        writeInt(role.ordinal)
    }

    override fun toString(): String =
        "InternalAgentClient(agentId=$agentId, pkg=$pkg, pid=$pid, channelName=$channelName, appName=$appName, role=$role)"

    class Builder {
        private var agentId = ""
        private var pkg = ""
        private var pid = 0
        private var channelName = ""
        private var appName = ""
        private var role = Role.Seeker

        fun setAgentId(value: String) = apply { agentId = value }
        fun setPkg(value: String) = apply { pkg = value }
        fun setPid(value: Int) = apply { pid = value }
        fun setChannelName(value: String) = apply { channelName = value }
        fun setAppName(value: String) = apply { appName = value }
        fun setRole(value: Role) = apply { role = value }
        fun build() = InternalAgentClient(agentId, pkg, pid, channelName, appName, role)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
