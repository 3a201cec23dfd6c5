/*
 * Collects non-null items in a list and calls the subclass's onFull on every add that leaves the
 * list at or above capacity; nothing here clears the list.
 */
package buffer;

import java.util.ArrayList;

public abstract class BatchBuffer<T> {
    public final int capacity;
    public final ArrayList<T> items;

    public BatchBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayList<>();
    }

    public void add(T item) {
        if (null != item) {
            this.items.add(item);
            if (this.items.size() >= this.capacity) {
                onFull();
            }
        }
    }

    public abstract void onFull();

    public final ArrayList<T> getItems() {
        return this.items;
    }
}
