/*
 * Runs ObjectPool's acquire and release under one private lock, so threads can share a pool and
 * the duplicate check stays consistent.
 */
package ui.util;

public class SynchronizedObjectPool<T> extends ObjectPool<T> {
    private final Object lock = new Object();

    public SynchronizedObjectPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public T acquire() {
        synchronized (this.lock) {
            return super.acquire();
        }
    }

    @Override
    public boolean release(T instance) {
        synchronized (this.lock) {
            return super.release(instance);
        }
    }
}
