/*
 * Mutable wrapper for one int offset set at construction.
 */
package app.event;

public class Offset {

    public int value;

    public Offset(int value){
        this.value = value;
    }
}
