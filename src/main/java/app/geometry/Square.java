/*
 * Holds an immutable pair of int width and height with value-based equals, hashCode and toString;
 * two instances are equal exactly when both dimensions match.
 */
package app.geometry;

public final class Square {
    public final int width;
    public final int height;

    public Square(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    @Override
    public String toString() {
        return "Square(width=" + this.width + ", height=" + this.height + ')';
    }

    @Override
    public int hashCode() {
        // Example: width 2 and height 3 give 2 * 31 + 3 = 65; large values wrap on int overflow
        // without any error.
        int result = Integer.hashCode(this.width);
        result = (result * 31) + Integer.hashCode(this.height);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Square)) {
            return false;
        }
        Square it = (Square) o;
        if (this.width != it.width) {
            return false;
        }
        return this.height == it.height;
    }
}
