package app.filelist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.common.DimenRes;

/**
 * The item decoration of a file list or grid: the mode is its column count. In a grid the columns
 * share the gaps evenly and rows after the first get the same gap above them; a list gets none.
 */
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

  /** The column count under the names some pages set it by. */
  public final void setSpanCount(int spanCount) {
    setMode(spanCount);
  }

  public final void updateSpanCount(int spanCount) {
    setMode(spanCount);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (mode <= 1 || position == RecyclerView.NO_POSITION) {
      outRect.set(0, 0, 0, 0);
      return;
    }
    int spacing = parent.getResources().getDimensionPixelSize(DimenRes.dimen_8dp);
    int column = position % mode;
    // 3 columns and 8 px give left/right of 0/5, 2/2 and 5/0.
    outRect.left = column * spacing / mode;
    outRect.right = spacing - (column + 1) * spacing / mode;
    outRect.top = position >= mode ? spacing : 0;
  }
}
