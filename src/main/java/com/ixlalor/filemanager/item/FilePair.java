package com.ixlalor.filemanager.item;

import java.io.File;

/**
 * A file and the file it becomes in a copy, move or rename.
 */
public class FilePair {

    public File source;

    public File target;

    public FilePair(File source, File target) {
        this.source = source;
        this.target = target;
    }
}
