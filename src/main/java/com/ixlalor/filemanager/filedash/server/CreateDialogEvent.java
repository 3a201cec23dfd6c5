/*
 * Event carrying the title for a dialog.
 */
package com.ixlalor.filemanager.filedash.server;

public class CreateDialogEvent {
    public String title;
}
