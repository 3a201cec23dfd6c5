/*
 * Immutable used and total amounts plus a rank, ordered by usage so storage cells can be sorted.
 */
package com.ixlalor.filemanager.view.design;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public class StorageUsage implements Comparable<StorageUsage> {

    private final long used;
    private final long total;
    private final int rank;

    public StorageUsage(int rank, long used, long total, @ColorInt int color) {
        this.rank = rank;
        this.used = used;
        this.total = total;
    }

    @Override
    public int compareTo(@NonNull StorageUsage another) {
        // Ties on used fall back to rank, so equal usage with ranks 1 and 2 puts rank 1 first.
        // Only equal usage with equal rank gives 0.
        int usageComparison = Long.compare(used, another.used);
        if (usageComparison == 0) {
            if (rank < another.rank) {
                return -1;
            } else if (rank == another.rank) {
                return 0;
            } else {
                return 1;
            }
        }
        return usageComparison;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }
}
