// Stand-in for the connection SDK's Agent (outside code): the remote end of a connection. The
// connection clients only pass it on.
package com.oplus.pantaconnect.sdk

class Agent
