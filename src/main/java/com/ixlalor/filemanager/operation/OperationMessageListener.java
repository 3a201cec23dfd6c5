/*
 * Operation listener that can also show a plain text message.
 */
package com.ixlalor.filemanager.operation;

public interface OperationMessageListener extends OperationListener {
    void showToast(String message);
}
