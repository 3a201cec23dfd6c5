package com.ixlalor.filemanager.reflect;

/**
 * Thrown by {@link FieldAccessor} when a class, member or call cannot be reached by reflection.
 */
public class ReflectException extends RuntimeException {

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
