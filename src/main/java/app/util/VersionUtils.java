/*
 * Picks the version to use as the highest value present in all three lists: the caller's
 * supportVersions, dmpVersions and VersionProtocol.API_VERSIONS. It returns -1 when either input
 * array is null or empty, or when no value is shared.
 */
package app.util;

import com.oplus.dmp.sdk.common.log.Logger;
import com.oplus.dmp.sdk.version.VersionProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

public abstract class VersionUtils {
    /**
     * 计算DMP端支持的版本(dmpVersions), SDK支持的版本(sdkVersions) 以及 外部输入的支持的版本(supportVersions)三者交集中的最大版本
     *
     * @param supportVersions 外部传入的支持的版本
     * @return 如果supportVersions或dmpVersions为空，或者三者没有交集，则返回-1
     */
    public static int resolveVersion(int[] supportVersions, int[] dmpVersions) {
        if (supportVersions == null || supportVersions.length == 0) {
            Logger.e("VersionUtil", "supportVersionArray is empty!");
            return -1;
        }

        if (dmpVersions == null || dmpVersions.length == 0) {
            Logger.e("VersionUtil", "dmpVersionArray is empty!");
            return -1;
        }

        Logger.d("VersionUtil", "supportVersions: " + Arrays.toString(supportVersions));
        Logger.d("VersionUtil", "dmpVersions: " + Arrays.toString(dmpVersions));

        int[] sdkVersions = VersionProtocol.API_VERSIONS;
        Logger.d("VersionUtil", "sdkVersions: " + Arrays.toString(sdkVersions));

        // The arrays are boxed into lists so that retainAll can intersect them.
        ArrayList<Integer> supportList = new ArrayList<>(
                Arrays.stream(supportVersions).boxed().collect(Collectors.toList()));
        ArrayList<Integer> dmpVersionList = new ArrayList<>(
                Arrays.stream(dmpVersions).boxed().collect(Collectors.toList()));
        ArrayList<Integer> sdkVersionList = new ArrayList<>(
                Arrays.stream(sdkVersions).boxed().collect(Collectors.toList()));

        // Each retainAll keeps only the supportList entries also found in the other list, in their
        // original order. For example, supportVersions {1,2,3} and dmpVersions {2,3,4} leave
        // {2,3}; if API_VERSIONS held 2 but not 3, only {2} would remain.
        supportList.retainAll(dmpVersionList);
        supportList.retainAll(sdkVersionList);

        Logger.d("VersionUtil", "supportList & dmpVersions & sdkVersions: " + supportList);
        // An empty intersection gives -1 through orElse.
        int resultVersion = supportList.stream().max(Comparator.naturalOrder()).orElse(-1);
        Logger.i("VersionUtil", "最终版本 resultVersion: " + resultVersion);
        return resultVersion;
    }
}
