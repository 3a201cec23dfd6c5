package buffer;

import java.util.ArrayList;

/**
 * Items accumulate until capacity is reached.
 */
public abstract class BatchBuffer {
    public final int capacity;
    public final ArrayList items;

    public BatchBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayList();
    }

    /**
     * Null items are ignored. onFull runs at size >= capacity and must empty items itself.
     */
    public void add(Object item) {
        if (null != item) {
            this.items.add(item);
            if (this.items.size() >= this.capacity) {
                onFull();
            }
        }
    }

    public abstract void onFull();

    public final ArrayList getItems() {
        return this.items;
    }
}
