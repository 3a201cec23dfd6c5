package aitask;

/**
 * Stand-in for the AI unit SDK's task that carries a unit's text answer (outside code, not served by
 * a registry). The AI unit service is not on this device, so no answer arrives: the text is null.
 */
public class AiResultTask {
    public AiResultTask(AiContext aiContext) {
    }

    public String getResultText() {
        return null;
    }
}
