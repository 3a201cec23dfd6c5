package com.ixlalor.filemanager.share.transfer;

import java.net.Socket;

/**
 * One request of a receiving peer: its address (the device), the protocol and host it asked with,
 * and the connection it came on.
 */
public class TransferEvent {

    private final String device;

    private final String protocol;

    private final String host;

    private final Socket socket;

    public TransferEvent(String device, String protocol, String host, Socket socket) {
        this.device = device;
        this.protocol = protocol;
        this.host = host;
        this.socket = socket;
    }

    public String getDevice() {
        return device;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public Socket getSocket() {
        return socket;
    }
}
