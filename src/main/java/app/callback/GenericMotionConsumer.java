/*
 * Consumes every generic motion event on any view it is set on, because it always returns true.
 */
package app.callback;

import android.view.MotionEvent;
import android.view.View;

public final class GenericMotionConsumer implements View.OnGenericMotionListener {

  @Override
  public boolean onGenericMotion(View v, MotionEvent event) {
    return true;
  }
}
