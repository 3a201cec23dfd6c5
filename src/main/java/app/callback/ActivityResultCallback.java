/*
 * Receives an activity's result as its request code, result code and returned intent.
 */
package app.callback;

import android.content.Intent;

public interface ActivityResultCallback {
  void onActivityResult(int requestCode, int resultCode, Intent data);
}
