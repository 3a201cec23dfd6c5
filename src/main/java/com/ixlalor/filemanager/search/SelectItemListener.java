/*
 * Declares a callback, taking no arguments, for a folder click.
 */
package com.ixlalor.filemanager.search;

public interface SelectItemListener {
    public void onClickFolder();
}
