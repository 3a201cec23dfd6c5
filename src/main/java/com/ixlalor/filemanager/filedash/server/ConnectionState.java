/*
 * Holds one mutable flag telling whether a connection is up.
 */
package com.ixlalor.filemanager.filedash.server;

public class ConnectionState {
    public boolean connected;
}
