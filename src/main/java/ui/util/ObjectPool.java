/*
 * Fixed-capacity LIFO pool. release pushes an instance onto an array stack, and acquire pops the
 * most recently released one or returns null when the pool is empty. When the pool is full,
 * release returns false and keeps nothing. Releasing an instance that is already pooled, compared
 * by identity, throws.
 */
package ui.util;

public class ObjectPool<T> {
    private final Object[] items;
    private int size;

    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        } else {
            this.items = new Object[maxPoolSize];
        }
    }

    private boolean contains(Object instance) {
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i] == instance) {
                return true;
            }
        }

        return false;
    }

    public T acquire() {
        if (this.size > 0) {
            int lastIndex = this.size - 1;
            T instance = (T) this.items[lastIndex];
            // Clears the slot so the pool keeps no reference to an object it has handed out.
            this.items[lastIndex] = null;
            --this.size;
            return instance;
        } else {
            return null;
        }
    }

    public boolean release(T instance) {
        if (this.contains(instance)) {
            throw new IllegalStateException("Already in the pool!");
        } else {
            if (this.size < this.items.length) {
                this.items[this.size] = instance;
                ++this.size;
                return true;
            } else {
                return false;
            }
        }
    }
}
