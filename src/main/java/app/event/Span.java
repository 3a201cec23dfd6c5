/*
 * Pair of public ints, first and second, both set at construction.
 */
package app.event;

public class Span {

    public int first;

    public int second;

    public Span(int firstSelected, int lastSelected) {
        this.first = firstSelected;
        this.second = lastSelected;

    }
}
