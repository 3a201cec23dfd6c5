/*
 * Holds no state; only its type tells one instance apart.
 */
package app.event;

public class Marker {

    public Marker(){}

}
