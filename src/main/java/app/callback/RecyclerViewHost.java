/*
 * Exposes a host's view model and its recycler view to other code.
 */
package app.callback;

import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerViewHost {
  ViewModel getViewModel();

  RecyclerView getRecyclerView();
}
