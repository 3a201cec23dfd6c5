/*
 * Single-method callback that receives a progress value as a float.
 */
package com.ixlalor.filemanager.operation;

public interface ProgressChangeListener {
    public void onProgressChange(float progress);
}
