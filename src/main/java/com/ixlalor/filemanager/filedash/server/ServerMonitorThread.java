/*
 * Periodically rebalances the worker pool. Every interval (1000 ms by default) it reads the pool's
 * idle count, has TransferStateManager notify its listeners, then starts workers or stops surplus
 * ones. requestStop only sets a flag; on the next tick the loop stops all workers and exits. An
 * interrupted sleep just ends that wait early.
 */
package com.ixlalor.filemanager.filedash.server;

import com.ixlalor.filemanager.share.transfer.TransferStateManager;
import com.ixlalor.lib.app.GestureBarApplication;

public class ServerMonitorThread extends Thread {
    private final ServerThreadPool pool;
    private final int intervalMillis;
    private byte[] lock;
    private boolean stopped;

    public ServerMonitorThread(ServerThreadPool pool) {
        this(pool, 1000);
    }

    public ServerMonitorThread(ServerThreadPool pool, int interval) {
        this.lock = new byte[0];
        this.stopped = false;
        this.pool = pool;
        this.intervalMillis = interval;
    }

    private void stopExcessThreads(int count) {
        for (int i = 0; i < count; ++i) {
            pool.stopOneThread();
        }
    }

    private void startThreads(int count) {
        for (int i = 0; i < count; ++i) {
            pool.addThread();
        }
    }

    public void requestStop() {
        synchronized (lock) {
            stopped = true;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            stopped = false;
        }
        while (true) {
            try {
                sleep(intervalMillis);
            } catch (InterruptedException e) {
            }

            synchronized (lock) {
                if (!stopped) {
                    int idle = pool.idleThreadCount();
                    TransferStateManager.getInstance(GestureBarApplication.getAppContext()).notifyChanged();
                    // The pool is kept between 5 and 10 idle workers: 2 idle starts 3 more, and 13
                    // idle stops 3.
                    if (idle < 5) {
                        startThreads(5 - idle);
                    } else if (idle > 10) {
                        stopExcessThreads(idle - 10);
                    }
                } else {
                    pool.stopAllThreads();
                    return;
                }
            }
        }
    }
}
