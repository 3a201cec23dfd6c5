// Stand-in for de.innosystec.unrar.Archive (java-unrar, not served): hands each call on to junrar's Archive.
package de.innosystec.unrar;

import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.github.junrar.volume.FileVolume;
import com.github.junrar.volume.Volume;

public class Archive implements Closeable {
    private final com.github.junrar.Archive archive;

    public Archive(File file, final UnrarCallback callback, String password, boolean readOnly)
            throws RarException, IOException {
        com.github.junrar.UnrarCallback handOn = callback == null ? null : new com.github.junrar.UnrarCallback() {
            @Override
            public boolean isNextVolumeReady(Volume volume) {
                // Unlike java-unrar, which hands the callback the next volume's File, this stub
                // passes null whenever junrar's volume is not file-backed.
                return callback.isNextVolumeReady(volume instanceof FileVolume ? ((FileVolume) volume).getFile() : null);
            }

            @Override
            public void volumeProgressChanged(long current, long total) {
                callback.volumeProgressChanged(current, total);
            }
        };
        try {
            archive = new com.github.junrar.Archive(file, handOn, password);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    public Archive(File file, String password, boolean readOnly) throws RarException, IOException {
        this(file, null, password, readOnly);
    }

    public List<FileHeader> getFileHeaders() {
        List<FileHeader> headers = new ArrayList<>();
        for (com.github.junrar.rarfile.FileHeader header : archive.getFileHeaders()) {
            headers.add(new FileHeader(header));
        }
        return headers;
    }

    public FileHeader nextFileHeader() {
        com.github.junrar.rarfile.FileHeader header = archive.nextFileHeader();
        return header == null ? null : new FileHeader(header);
    }

    public boolean isEncrypted() throws RarException {
        try {
            return archive.isEncrypted();
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    public void extractFile(FileHeader header, OutputStream os) throws RarException {
        try {
            archive.extractFile(header.getHeader(), os);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }

    @Override
    public void close() throws IOException {
        archive.close();
    }
}
