// Stand-in for de.innosystec.unrar.rarfile.FileHeader (java-unrar, not served): wraps junrar's FileHeader.
package de.innosystec.unrar.rarfile;

import java.util.Date;

public class FileHeader {
    private final com.github.junrar.rarfile.FileHeader header;

    public FileHeader(com.github.junrar.rarfile.FileHeader header) {
        this.header = header;
    }

    public com.github.junrar.rarfile.FileHeader getHeader() {
        return header;
    }

    public long getFullUnpackSize() {
        return header.getFullUnpackSize();
    }

    public long getFullPackSize() {
        return header.getFullPackSize();
    }

    public Date getMTime() {
        return header.getMTime();
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public boolean isFileHeader() {
        return header.isFileHeader();
    }

    public boolean isUnicode() {
        return header.isUnicode();
    }

    public boolean isEncrypted() {
        return header.isEncrypted();
    }

    public String getFileNameW() {
        return header.getFileNameW();
    }

    public String getFileNameString() {
        return header.getFileNameString();
    }
}
