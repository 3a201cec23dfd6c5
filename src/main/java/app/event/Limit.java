/*
 * Mutable wrapper for one int limit value set at construction.
 */
package app.event;

public class Limit {

    public int value;

    public Limit(int value){
        this.value = value;
    }
}
