package gesture.touch;

/**
 * Besides x and y, isWithinBounds takes w and h describing the bounds.
 */
public interface SwipeDetector {
    /**
     * Tells if the touched event is within bounds of the touched view.
     *
     * @param x The X coordinate of the touch event.
     * @param y The Y coordinate of the touch event.
     *
     * @return TRUE if the coordinates are within the bounds, FALSE otherwise.
     */
    boolean isWithinBounds(float x, float y, float w, float h);
}
