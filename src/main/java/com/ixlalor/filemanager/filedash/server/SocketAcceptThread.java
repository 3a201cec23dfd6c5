/*
 * Accept loop for the server port: run binds a reusable ServerSocket, then hands each accepted
 * socket to the ServerThreadPool until shutdown sets the stop flag. The flag is guarded by the
 * lock object; shutdown also closes the socket so a blocked accept returns with an exception and
 * the loop then sees the flag.
 */
package com.ixlalor.filemanager.filedash.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketAcceptThread extends Thread {
  private ServerSocket serverSocket = null;
  /**
   * Zero-length array used only as the monitor guarding stopRequested.
   */
  private byte[] lock = new byte[0];
  private boolean stopRequested = false;
  private final ServerThreadPool dispatcher;
  private final int port;

  public SocketAcceptThread(ServerThreadPool dispatcher, int port) {
    this.dispatcher = dispatcher;
    this.port = port;
  }

  private void bindServerSocket() {
    try {
      if (serverSocket == null) {
        serverSocket = new ServerSocket();
        // Reuse is set before bind so the port can be bound again soon after an earlier socket on
        // it closed.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
      }
    } catch (IOException exception) {
      // A bind failure ends the thread, since the RuntimeException escapes run.
      throw new RuntimeException(exception.getMessage());
    }
  }

  private void acceptConnection() {
    try {
      Socket socket = serverSocket.accept();
      dispatcher.enqueueSocket(socket);
    } catch (IOException exception) {
      exception.printStackTrace();
      // A single failed accept (such as no file handles left) keeps the socket open for the next
      // one; it is closed only once shutdown is requested.
      if (serverSocket != null && stopRequested) {
        try {
          serverSocket.close();
        } catch (IOException ioException) {
          ioException.printStackTrace();
        }
      }

    }
  }

  public void shutdown() {
    synchronized (lock) {
      stopRequested = true;
    }

    if (serverSocket != null && !serverSocket.isClosed()) {
      try {
        serverSocket.close();
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }

  }

  @Override
  public void run() {
    synchronized (lock) {
      // Reset on each run so the loop starts in the accepting state.
      stopRequested = false;
    }

    bindServerSocket();

    while(true) {
      synchronized (lock) {
        if (stopRequested) {
          return;
        }
      }

      if (serverSocket != null && !serverSocket.isClosed()) {
        acceptConnection();
      }
    }
  }
}
