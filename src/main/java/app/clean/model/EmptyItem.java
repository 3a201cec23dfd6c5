/*
 * List row that carries no data and reports view type 17.
 */
package app.clean.model;

public class EmptyItem implements ListItem {

    @Override
    public int getViewType() {
        return 17;
    }
}
