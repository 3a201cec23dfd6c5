/*
 * Contract for transferring a list of files into a target directory, or one file to a target file,
 * each returning an int code.
 */
package file.transfer;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface FileTransferHandler {
    void removeIds(int resultCode, Collection files);

    int transferFiles(Context context, List files, File targetDir);

    int transferFile(Context context, File sourceFile, File targetFile);
}
