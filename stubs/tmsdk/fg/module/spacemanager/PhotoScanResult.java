/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.spacemanager;

import java.util.ArrayList;
import java.util.List;

/** The pictures a photo scan found. */
public class PhotoScanResult {

    public List<PhotoItem> mResultList = new ArrayList<>();

    public static class PhotoItem {

        public String mPath;

        public long mSize;

        public long mTime;

        public boolean mIsScreenShot;
    }
}
