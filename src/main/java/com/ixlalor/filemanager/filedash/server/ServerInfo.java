package com.ixlalor.filemanager.filedash.server;

/**
 * Plain holder for an address string, set directly by callers.
 */
public class ServerInfo {
  public String address;
}
