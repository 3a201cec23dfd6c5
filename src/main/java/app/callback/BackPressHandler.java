package app.callback;

/**
 * Handles back press events.
 */
public interface  BackPressHandler {
    public abstract boolean pressBack();
}
