package listener;

/**
 * Told the state a sync message ended in.
 */
public interface StateCallback {
    void onState(int state);
}
