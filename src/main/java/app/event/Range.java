/*
 * Pair of public ints, first and second. The three-argument constructor delegates to the
 * two-argument one for first and then sets second.
 */
package app.event;

public class Range {

    public int first;

    public int second;

    public Range(int position, int firstSelected) {
        this.first = firstSelected;
    }

    public Range(int position, int firstSelected, int lastSelected) {
        this (position,firstSelected);
        this.second = lastSelected;
    }
}
