// Stand-in for the connection SDK's request scopes: which service module a request goes to.
package com.oplus.pantaconnect.sdk

enum class RequestScope {
    DATA_BUS,
    NETWORK_MANAGER
}
