// Stand-in for de.innosystec.unrar.exception.RarException (java-unrar, not served): carries junrar's failures.
package de.innosystec.unrar.exception;

public class RarException extends Exception {
    public RarException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
