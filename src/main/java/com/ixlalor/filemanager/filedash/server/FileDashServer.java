/*
 * Process-wide holder that wires a ten-thread socket pool to a monitor thread and an accept thread
 * on port 5678. initialize must run before start, since start calls into the threads initialize
 * creates; stop skips any thread not yet created.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.Context;

public class FileDashServer {
  private ServerThreadPool dispatcher = null;
  private ServerMonitorThread discovery = null;
  private SocketAcceptThread acceptThread = null;
  private static FileDashServer instance;

  private FileDashServer() {
  }

  public static FileDashServer getInstance() {
    if (FileDashServer.instance == null) {
      FileDashServer.instance = new FileDashServer();
    }
    return FileDashServer.instance;
  }

  public void start() {
    acceptThread.start();
    discovery.start();
  }

  public void initialize(Context context) {
    dispatcher = new ServerThreadPool(10);
    discovery = new ServerMonitorThread(dispatcher);
    acceptThread = new SocketAcceptThread(dispatcher, 5678);
  }

  public void stop() {
    if (acceptThread != null) {
      acceptThread.shutdown();
    }
    if (discovery != null) {
      discovery.requestStop();
    }
  }
}
