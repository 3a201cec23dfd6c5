/*
 * Contract that answers, for each View, whether it can be selected or dragged.
 */
package gesture.touch;

import android.view.View;

public interface ViewSelector {
    boolean isSelectable(View view);

    boolean isDraggable(View view);
}
