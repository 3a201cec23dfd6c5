/*
 * Event carrying whether a dialog was accepted.
 */
package com.ixlalor.filemanager.filedash.server;

public class ClickDialogEvent {
    public boolean accept;
}
