/*
 * Contract for list rows: each row reports an int view type.
 */
package app.clean.model;

public interface ListItem {

    int getViewType();

}
