package model;

import java.util.List;

/**
 * What a recent files load reports to RecentDataManager's observers: the load type (0 cache,
 * 1 media, 2 local), the result (0 success, 1 unchanged, 2 failed) and the day groups loaded.
 */
public class RecentChangeEvent {
    private final int type;
    private final int result;
    private final List<RecentFileGroup> resultData;

    public RecentChangeEvent(int type, int result, List<RecentFileGroup> resultData) {
        this.type = type;
        this.result = result;
        this.resultData = resultData;
    }

    public int getType() {
        return type;
    }

    public int getResult() {
        return result;
    }

    public List<RecentFileGroup> getResultData() {
        return resultData;
    }
}
