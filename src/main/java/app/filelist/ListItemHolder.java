package app.filelist;

import androidx.recyclerview.widget.RecyclerView;

public class ListItemHolder extends RecyclerView.ItemDecoration {

  public int mode;

  public final int getMode() {
    return this.mode;
  }

  /**
   * onModeChanged always runs after the store, even if the new mode equals the old one.
   */
  public final void setMode(int value) {
    this.mode = value;
    this.onModeChanged();
  }

  public void onModeChanged() {
  }

  /** The mode is the list's column count; some pages set it under this name. */
  public final void setSpanCount(int spanCount) {
    setMode(spanCount);
  }
}
