/*
 * Keeps accepted client sockets in a first-in, first-out list, plus a thread group of
 * HttpWorkerThreads that consume them. enqueueSocket appends under socketLock, wakes one worker
 * waiting on the pool's own monitor, and counts one busy worker. Each worker removes its socket
 * with takeSocket and calls releaseWorker when done. The idle count is the group's live thread
 * count minus busyCount; ServerMonitorThread uses it to add or stop workers. The queue, the
 * counter and wait/notify each use their own monitor.
 */
package com.ixlalor.filemanager.filedash.server;

import java.net.Socket;
import java.util.ArrayList;

public class ServerThreadPool {
    private ArrayList<Socket> pendingSockets;//套接字任务队列
    private ThreadGroup threadGroup;
    private byte[] socketLock;//套接字队列同步锁
    private byte[] countLock;//正在服务客户端的工作线程数量同步锁
    private long nextThreadId;//工作线程编号，从0开始
    private int busyCount;//正在服务客户端的工作线程数量

    /**
     * 按初始大小创建工作线程
     */
    public ServerThreadPool(int initialsize) {
        busyCount = 0;
        threadGroup = new ThreadGroup("http-servers");//将所有创建的服务器工作线程都加入同一线程组
        socketLock = new byte[0];
        countLock = new byte[0];
        nextThreadId = 0;
        // The capacity is only a starting size; the list grows as sockets arrive.
        pendingSockets = new ArrayList<>(initialsize / 3);
        for (int i = 0; i < initialsize; i++) {
            addThread();
        }
    }

    /**
     * 线程池中创建并开启新线程
     */
    public void addThread() {
        new HttpWorkerThread(nextThreadId++, threadGroup, this).start();
    }

    /**
     * 把监听的socket任务分发给可用线程处理
     */
    public void enqueueSocket(Socket request) {

        if (request == null) {
            return;
        }

        synchronized (socketLock) {
            pendingSockets.add(request);
        }

        // notify must be called while holding this monitor, and it wakes one worker blocked in
        // run.
        synchronized (this) {
            this.notify();
        }

        // A worker is counted busy when its socket is queued, before any worker takes it.
        markWorkerBusy();
    }

    public synchronized void releaseWorker() {
        synchronized (countLock) {
            busyCount--;
        }
    }

    public int activeThreadCount() {
        // ThreadGroup.activeCount is an estimate of live threads in the group.
        return threadGroup.activeCount();
    }

    public int busyThreadCount() {
        synchronized (countLock) {
            return busyCount;
        }
    }

    public int idleThreadCount() {
        return activeThreadCount() - busyThreadCount();
    }

    public synchronized void markWorkerBusy() {
        synchronized (countLock) {
            ++busyCount;
        }
    }

    public boolean isSocketQueueEmpty() {
        synchronized (socketLock) {
            return pendingSockets.isEmpty();
        }
    }

    public Socket takeSocket() {
        synchronized (socketLock) {
            if (!pendingSockets.isEmpty()) {
                return pendingSockets.remove(0);
            }
            return null;
        }
    }

    /**
     * 停止一个线程，防止资源过度浪费（池中线程过剩）
     */
    public synchronized void stopOneThread() {
        // Stops whichever thread enumerate lists first, busy or idle.
        HttpWorkerThread[] threads = new HttpWorkerThread[activeThreadCount()];
        //http-servers线程组中获取所有在运行HttpWorkThread
        threadGroup.enumerate(threads);
        threads[0].stopServing();
    }


    //停止全部运行线程
    public void stopAllThreads() {
        int count = activeThreadCount();
        HttpWorkerThread[] threads = new HttpWorkerThread[count];
        // enumerate returns how many threads it copied, which can be fewer than the estimate, so
        // the loop uses that number.
        count = threadGroup.enumerate(threads);
        for (int i = 0; i < count; i++) {
            threads[i].stopServing();
        }
    }
}
