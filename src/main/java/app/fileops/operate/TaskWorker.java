package app.fileops.operate;

import operate.OperateRequest;
import operate.OperationResult;

/**
 * Runs operate requests. To trigger an operation, call submit().
 */
public interface TaskWorker {

    /**
     * Submit a operate request.
     *
     * @return operate result.
     */
    public OperationResult submit(OperateRequest request);

    /**
     * Cancel the operate tasks.
     */
    public void cancel(boolean shouldCleanup);
}
