// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.dragdrop.DragDropScanner (outside
// code that can't be had): scans the items about to be dragged off the main thread and hands the
// result to its listener on the main thread, unless it was cancelled first.
package com.oplus.dropdrag.dragdrop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class DragDropScanner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    protected final Context mContext;
    private final DragScannerListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<?> mDataList;
    private volatile boolean mCancelled;
    private Future<?> mFuture;

    public DragDropScanner(Context context, DragScannerListener listener) {
        mContext = context;
        mListener = listener;
    }

    public ArrayList<?> getMDataList() {
        return mDataList;
    }

    /** Takes the items to scan; false when there are none. */
    public boolean addData(Collection<?> data) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        mDataList = new ArrayList<>(data);
        return true;
    }

    /** Runs on a worker thread. */
    public abstract DragScanResult scanData();

    public void execute() {
        mFuture = EXECUTOR.submit(() -> {
            DragScanResult result = scanData();
            mMainHandler.post(() -> {
                if (!mCancelled && mListener != null) {
                    mListener.onDragScanFinished(result);
                }
            });
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

}
