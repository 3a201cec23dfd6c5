/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rubbish found by a scan: one or more files on disk under one description. Status 1 marks it for
 * the next clean, 0 (the start) leaves it. Larger rubbish sorts first.
 */
public class RubbishEntity implements Comparable<RubbishEntity> {

    private final List<String> paths = new ArrayList<>();

    private final String description;

    private final String cleanTips;

    private final boolean suggest;

    private final Integer[] groupIds;

    private long size;

    private int status;

    public RubbishEntity(String description, String cleanTips, boolean suggest, Integer... groupIds) {
        this.description = description;
        this.cleanTips = cleanTips;
        this.suggest = suggest;
        this.groupIds = groupIds;
        this.status = 0;
    }

    void addFile(File file) {
        paths.add(file.getAbsolutePath());
        size += file.length();
    }

    List<String> paths() {
        return paths;
    }

    public long getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }

    public String getmCleanTips() {
        return cleanTips;
    }

    public boolean isSuggest() {
        return suggest;
    }

    public Integer[] getmGroupIds() {
        return groupIds;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int compareTo(RubbishEntity other) {
        return Long.compare(other.size, size);
    }
}
