package sort;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Sort mode ids offered per category. SortPopup stores these ids in preferences and reports 9, 20
 * and 99 under the same statistics value.
 */
public abstract class SortModeLists {
    public static final List kingsoftModes = CollectionsKt.listOf(new Integer[]{9, 7, 0, 2});
    public static final List localDocsModes = CollectionsKt.listOf(new Integer[]{10, 9, 7, 0, 2});
    public static final List tencentModes = CollectionsKt.listOf(new Integer[]{9, 7, 0});
    public static final List recycleModes = CollectionsKt.listOf(new Integer[]{10, 9, 0});
    /**
     * Album lists 99 where most other categories list 9.
     */
    public static final List albumModes = CollectionsKt.listOf(new Integer[]{99, 7, 0, 2});
    public static final List remoteModes = CollectionsKt.listOf(new Integer[]{20, 9, 0});
    public static final List defaultModes = CollectionsKt.listOf(new Integer[]{9, 10, 7, 0, 2});

    public static final List getDefaultModes() {
        return defaultModes;
    }

    public static final List getKingsoftModes() {
        return kingsoftModes;
    }

    public static final List getLocalDocsModes() {
        return localDocsModes;
    }

    public static final List getTencentModes() {
        return tencentModes;
    }

    public static final List getAlbumModes() {
        return albumModes;
    }

    public static final List getRecycleModes() {
        return recycleModes;
    }

    public static final List getRemoteModes() {
        return remoteModes;
    }
}
