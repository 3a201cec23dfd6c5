/*
 * Keeps two independent lists, each with its own capacity, and leaves flushing each side to
 * subclass hooks. add fills either side, skipping nulls, and calls the matching hook once that
 * side's list reaches its capacity.
 */
package buffer;

import java.util.ArrayList;

public abstract class DualBuffer<F, S> {

    public final int firstCapacity;
    public final int secondCapacity;
    public final ArrayList<F> firstItems;
    public final ArrayList<S> secondItems;

    public DualBuffer(int firstCapacity, int secondCapacity) {
        this.firstCapacity = firstCapacity;
        this.secondCapacity = secondCapacity;
        this.firstItems = new ArrayList<>();
        this.secondItems = new ArrayList<>();
    }

    public void add(F firstItem, S secondItem) {
        if (null != firstItem) {
            this.firstItems.add(firstItem);
        }
        if (null != secondItem) {
            this.secondItems.add(secondItem);
        }
        // Both checks run after both inserts, so one call can flush both sides, first before
        // second; lists are not cleared here, so a hook that leaves its list full is called again
        // on each later add.
        if (this.firstItems.size() >= this.firstCapacity) {
            flush(true);
        }
        if (this.secondItems.size() >= this.secondCapacity) {
            flush(false);
        }
    }

    public void flushBoth() {
        onFlushFirst();
        onFlushSecond();
    }

    public final void flush(boolean isFirst) {
        if (isFirst) {
            onFlushFirst();
        } else {
            onFlushSecond();
        }
    }

    public abstract void onFlushFirst();

    public abstract void onFlushSecond();

    public final ArrayList<F> getFirstItems() {
        return this.firstItems;
    }

    public final ArrayList<S> getSecondItems() {
        return this.secondItems;
    }
}
