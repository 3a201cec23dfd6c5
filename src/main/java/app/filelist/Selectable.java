/*
 * Marks an item that can say whether it may be selected.
 */
package app.filelist;

public interface Selectable {

    public abstract boolean isSelectable();
}
