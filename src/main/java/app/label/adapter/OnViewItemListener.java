/*
 * Callback interface for an item click that passes the clicked view, its position and its data.
 */
package app.label.adapter;

import android.view.View;

public interface OnViewItemListener {
    void onItemClick(View v, int position, Object data);
}
