package aitask;

import com.oplus.aiunit.core.protocol.common.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import rensalia.AiResultItem;

/**
 * Stand-in for the AI unit SDK's task (outside code, not served by a registry): a task holds its
 * request and the frames it hands to a unit. The AI unit service is not on this device, so a
 * submitted frame is never run: the task fails with the code for a missing service.
 */
public class AiTask {
    private final List<AiResultItem> results = new ArrayList<>();
    private String request;
    private int errorCode;

    public AiTask(AiContext aiContext) {
    }

    protected void setRequest(String request) {
        this.request = request;
    }

    protected void reset() {
        results.clear();
        results.add(new AiResultItem());
        errorCode = 0;
    }

    protected List<AiResultItem> getResults() {
        return results;
    }

    protected void fail(int errorCode) {
        this.errorCode = errorCode;
    }

    protected void submit(AiResultItem item) {
        fail(ErrorCode.kErrorNoService);
    }
}
