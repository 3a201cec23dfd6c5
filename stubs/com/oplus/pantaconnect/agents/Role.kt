// Stand-in for the connection SDK's agent roles (outside code): an agent that advertises a service
// (Provider) or one that looks for it (Seeker).
package com.oplus.pantaconnect.agents

enum class Role {
    Seeker,
    Provider
}
