package com.ixlalor.filemanager.monitor;

/**
 * Anything that can show a title given as a CharSequence.
 */
public interface TitleHolder {
    void setTitle(CharSequence title);
}
