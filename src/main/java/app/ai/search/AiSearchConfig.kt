/*
 * Holds a private RemoteConnection, built once per instance from two fixed strings.
 */
package app.ai.search

import connection.AbstractConnection
import remote.RemoteConnection

class AiSearchConfig {
    private val client: AbstractConnection = RemoteConnection(
        "com.oplus.dmp.server",
        "aisearch",
    )
}
