/*
 * A single-method hook that implementers use to refresh their state.
 */
package com.oplus.filemanager.filelabel.controller;

public interface FileLabelRefresher {
    void refresh();
}
