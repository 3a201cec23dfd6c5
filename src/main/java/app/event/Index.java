/*
 * Mutable wrapper for one int index set at construction.
 */
package app.event;

public class Index {

    //索引的值
    public int value;

    public Index(int value){
        this.value = value;
    }
}
