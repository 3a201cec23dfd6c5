/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.spacemanager;

import java.util.ArrayList;
import java.util.List;

/** One set of pictures with the same content. */
public class PhotoSimilarResult {

    public List<PhotoSimilarBucketItem> mItemList = new ArrayList<>();

    public static class PhotoSimilarBucketItem {

        public String mPath;

        public long mFileSize;
    }
}
