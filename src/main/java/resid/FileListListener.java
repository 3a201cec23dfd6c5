/*
 * Declares one callback that receives a raw, untyped list through onFileList.
 */
package resid;

import java.util.List;

public interface FileListListener {
    void onFileList(List fileList);
}
