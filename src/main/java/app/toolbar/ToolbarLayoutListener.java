/*
 * Receives toolbar-related layout events: an activity being attached or detached, its content view
 * becoming ready, and a configuration change that comes with the toolbar, the content view and the
 * back button.
 */
package app.toolbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.coui.appcompat.toolbar.COUIToolbar;

public interface ToolbarLayoutListener {

  void onActivityAttached(Activity activity);

  void onActivityDetached(Activity activity);

  void onContentViewReady(View contentView, Activity activity);

  void onToolbarConfigChanged(COUIToolbar toolbar, View contentView, View backButton, Configuration configuration, AppCompatActivity activity);
}
