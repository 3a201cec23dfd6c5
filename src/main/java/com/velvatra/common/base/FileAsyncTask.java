/*
 * Runs one background job through an Executor and hands its outcome back on the main thread.
 * executeOn moves the task from PENDING to RUNNING, calls onPreExecute on the caller's thread and
 * submits the FutureTask that wraps the worker. The worker runs doInBackground and posts the
 * result to a shared main-looper Handler, which calls finish. finish picks onSuccess or onError
 * from the shared error flag and then marks the task FINISHED, while the invoked flag stops the
 * future's completion from posting a second result.
 */
package com.velvatra.common.base;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.velvatra.common.utils.FileManagerLog;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("all")
public abstract class FileAsyncTask implements Comparable {
    public static MainThreadHandler handler = null;

    public final AtomicBoolean error = new AtomicBoolean();
    public final WorkerCallable worker = new WorkerCallable() {
        @Override
        public Object call() {
            // This is set before any work so that done() knows the worker posts the result itself
            // and does not post it again.
            invoked.set(true);
            Object result = null;
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                result = doInBackground(params);
                Binder.flushPendingCommands();
            } catch (Throwable tr) {
                // Any throwable, not only IOException, is swallowed here; the result stays null
                // and the task ends in onError.
                error.set(true);
            } finally {
                // Posting in finally sends a result message after a failure too, so finish is
                // still reached.
                postResult(result);
            }
            return result;
        }
    };
    public final FutureTask future = new FutureTask(worker) {
        @Override
        public void done() {
            try {
                Object result = get();
                postResultIfNotInvoked(result);
            } catch (CancellationException e) {
                // A cancel before the worker ran leaves invoked false, so a null result is posted,
                // and finish calls onError because cancel set the error flag.
                postResultIfNotInvoked(null);
            } catch (Exception ignored) {
                FileManagerLog.warnWithTag("AsyncTask", ignored.getMessage());
            }
        }
    };
    public volatile FileAsyncTask.Status status = FileAsyncTask.Status.PENDING;
    public final AtomicBoolean invoked = new AtomicBoolean();

    public static Handler getHandler() {
        synchronized (FileAsyncTask.class) {
            if (handler == null) {
                handler = new MainThreadHandler();
            }
            return handler;
        }
    }

    @SuppressWarnings("unused")
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first so that the eventual finish calls onError even if doInBackground
        // already produced a result.
        error.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public abstract Object doInBackground(Object... params) throws IOException;

    public final FileAsyncTask executeOn(Executor executor, Object... params) {
        // A task runs at most once; a second call, while running or after finishing, does nothing
        // and returns the same task.
        if (status == FileAsyncTask.Status.PENDING) {
            status = FileAsyncTask.Status.RUNNING;
            onPreExecute();
            worker.params = params;
            executor.execute(future);
            return this;
        } else {
            return this;
        }
    }

    @SuppressWarnings("unused")
    public void onProgressUpdate(Object... values) {
    }

    @Override
    public int compareTo(Object t) {
        // Every task compares equal to every other, so any ordering built on this comparison
        // treats all tasks alike.
        return 0;
    }


    public void finish(Object result) {
        if (!isError()) {
            onSuccess(result);
        } else {
            onError(result);
        }

        status = FileAsyncTask.Status.FINISHED;
    }

    public final boolean isError() {
        return error.get();
    }

    public abstract void onSuccess(Object result);

    public abstract void onError(Object result);

    public abstract void onPreExecute();

    public Object postResult(Object result) {
        Handler handler = getHandler();
        handler.obtainMessage(1, new FileAsyncTask.TaskMessage(this, result)).sendToTarget();
        return result;
    }

    public void postResultIfNotInvoked(Object result) {
        if (!invoked.get()) {
            postResult(result);
        }

    }

    public static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            FileAsyncTask.TaskMessage result = (FileAsyncTask.TaskMessage) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish(result.params[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.params);
            }

        }
    }

    public static class TaskMessage {
        public final FileAsyncTask task;
        public final Object[] params;

        public TaskMessage(FileAsyncTask task, Object... params) {
            this.task = task;
            this.params = params;
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED;

        private Status() {
        }
    }

    public abstract static class WorkerCallable implements Callable {
        public Object[] params;
    }
}
