/*
 * A callback given a gesture's start and end coordinates that returns a boolean.
 */
package touch;

public interface GestureRangeListener {
    boolean onGesture(float startX, float startY, float endX, float endY);
}
