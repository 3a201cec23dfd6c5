/*
 * Declares a single no-argument refresh callback that returns nothing.
 */
package com.ixlalor.filemanager.search;

public abstract interface Refreshable {
  public abstract void refresh();
}
