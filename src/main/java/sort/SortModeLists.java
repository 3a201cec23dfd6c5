/*
 * Holds fixed lists of integer sort-mode codes, one list per kind of file source, each exposed
 * through a static getter.
 */
package sort;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SortModeLists {
    /**
     * Each list is built once with Kotlin's listOf, so every getter hands back the same read-only
     * instance. Several codes recur across lists, while tencentModes, recycleModes and remoteModes
     * have three entries each and none of them contains 2.
     */
    public static final List<Integer> kingsoftModes = CollectionsKt.listOf(new Integer[]{9, 7, 0, 2});
    public static final List<Integer> localDocsModes = CollectionsKt.listOf(new Integer[]{10, 9, 7, 0, 2});
    public static final List<Integer> tencentModes = CollectionsKt.listOf(new Integer[]{9, 7, 0});
    public static final List<Integer> recycleModes = CollectionsKt.listOf(new Integer[]{10, 9, 0});
    public static final List<Integer> albumModes = CollectionsKt.listOf(new Integer[]{99, 7, 0, 2});
    public static final List<Integer> remoteModes = CollectionsKt.listOf(new Integer[]{20, 9, 0});
    public static final List<Integer> defaultModes = CollectionsKt.listOf(new Integer[]{9, 10, 7, 0, 2});

    /**
     * Returns the shared field itself, not a copy.
     */
    public static final List<Integer> getDefaultModes() {
        return defaultModes;
    }

    public static final List<Integer> getKingsoftModes() {
        return kingsoftModes;
    }

    public static final List<Integer> getLocalDocsModes() {
        return localDocsModes;
    }

    public static final List<Integer> getTencentModes() {
        return tencentModes;
    }

    public static final List<Integer> getAlbumModes() {
        return albumModes;
    }

    public static final List<Integer> getRecycleModes() {
        return recycleModes;
    }

    public static final List<Integer> getRemoteModes() {
        return remoteModes;
    }
}
