/*
 * Callback that receives an operation's progress as a float value.
 */
package com.ixlalor.filemanager.operation;

public interface ProgressListener {
    void onProgress(float progress);
}
