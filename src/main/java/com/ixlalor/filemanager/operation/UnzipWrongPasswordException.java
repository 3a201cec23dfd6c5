/*
 * Error carrying the wrong-password message id for extraction.
 */
package com.ixlalor.filemanager.operation;

import com.ixlalor.filemanager.R;

public class UnzipWrongPasswordException extends ErrorCodeException {
    public UnzipWrongPasswordException() {
        super(R.string.unzip_wrong_password);
    }
}
