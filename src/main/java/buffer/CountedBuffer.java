/*
 * Stores a capacity and an empty raw ArrayList for subclasses; nothing here adds items or enforces
 * the capacity.
 */
package buffer;

import java.util.ArrayList;

public abstract class CountedBuffer {
    public final int capacity;
    public final ArrayList items;

    public CountedBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayList();
    }

    public final int getCapacity() {
        return this.capacity;
    }
}
