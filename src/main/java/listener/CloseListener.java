/*
 * Declares two no-argument callbacks, onFinish and onClose, for an implementer to handle.
 */
package listener;

public interface CloseListener {
    public void onFinish();

    public void onClose();
}
