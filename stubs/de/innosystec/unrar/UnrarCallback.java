// Stand-in for de.innosystec.unrar.UnrarCallback (java-unrar, not served); Archive hands it on to junrar.
package de.innosystec.unrar;

import java.io.File;

public interface UnrarCallback {
    boolean isNextVolumeReady(File nextVolume);

    void volumeProgressChanged(long current, long total);
}
