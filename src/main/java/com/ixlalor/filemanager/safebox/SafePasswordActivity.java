/*
 * Hosts the safe-box password screen. It shows one SafePasswordFragment and acts on that
 * fragment's PasswordCallback events: clearing the box, setting the title, opening SafeBoxActivity
 * or starting SetPasswordActivity. The window is marked secure and its context ignores the user's
 * font scale. Two receivers live from onCreate to onDestroy: screen on/off events lock the
 * fragment, and a local close broadcast finishes the activity. Window focus starts and cancels
 * fingerprint retries on the fragment.
 */
package com.ixlalor.filemanager.safebox;

import app.annotation.GestureBarHandler;
import app.annotation.GestureTransparent;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.safebox.preference.CleanSafeboxDialogPreference;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.widget.actionbar.Toolbar;

import java.lang.ref.WeakReference;

@GestureTransparent(transparentGestureButton = true)
public class SafePasswordActivity extends BaseFragmentActivity {
    private ActionBar actionBar;
    /**
     * Read from the "modify_mode" extra of each delivered intent and passed to the fragment.
     * Defaults to false.
     */
    private boolean modifyMode = false;
    /**
     * Set by showPasswordFragment. lockSafebox uses it without a null check, so onCreate shows the
     * fragment before it registers the screen receiver.
     */
    private SafePasswordFragment passwordFragment;
    private final PasswordCallback passwordCallback = new PasswordCallback() {
        public void onCleanSafebox() {
            // The clearing task runs on the shared executor, and the activity finishes right away
            // without waiting for the task to end.
            new CleanSafeboxDialogPreference.CleanSafeboxTask(SafePasswordActivity.this).executeOnExecutor(FilemanagerApplication.defaultExecutor, new Void[0]);
            Logger.logInfo("SafePasswordActivity cleanSafebox finish");
            SafePasswordActivity.this.finish();
        }

        public void onTitleRes(int res) {
            SafePasswordActivity.this.actionBar.setTitle(res);
        }

        public void onGoBrowse() {
            Intent intent = new Intent(SafePasswordActivity.this, SafeBoxActivity.class);
            // CLEAR_TOP reuses an existing SafeBoxActivity in the task and removes the activities
            // above it. This screen then finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SafePasswordActivity.this.startActivity(intent);
            Logger.logInfo("SafePasswordActivity goBrowse finish");
            SafePasswordActivity.this.finish();
        }

        public void onSetPassword() {
            Intent intent = new Intent(SafePasswordActivity.this, SetPasswordActivity.class);
            // onActivityResult treats a successful result for code 100 as a finished password
            // setup.
            SafePasswordActivity.this.startActivityForResult(intent, 100);
        }
    };
    /**
     * Holds the activity only weakly, so the registered receiver does not keep a destroyed
     * activity reachable.
     */
    private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this);
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("SafePasswordActivity mFinishReceiver onReceive intent = " + intent.getAction());
            // Only this action passes the filter set in registerFinishReceiver, so the action is
            // always present here.
            if (intent.getAction().equals("action.close.safepassword.activity")) {
                Logger.logInfo("SafePasswordActivity mFinishReceiver finish");
                SafePasswordActivity.this.finish();
            }
        }
    };

    public interface PasswordCallback {
        void onCleanSafebox();

        void onTitleRes(int i);

        void onGoBrowse();

        void onSetPassword();
    }

    private static final class ScreenStateReceiver extends BroadcastReceiver {
        private final WeakReference<SafePasswordActivity> activityRef;

        public ScreenStateReceiver(SafePasswordActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void onReceive(Context context, Intent intent) {
            SafePasswordActivity activity = this.activityRef.get();
            // Screen off always locks. Screen on locks only when PasswordUtils reports no custom
            // fingerprint support. Once the activity reference is cleared, events are ignored.
            if ("android.intent.action.SCREEN_OFF".equals(intent.getAction()) && activity != null) {
                activity.lockSafebox();
            } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction()) && activity != null && !PasswordUtils.hasCustomFingerprintSupport()) {
                activity.lockSafebox();
            }
        }
    }

    /**
     * Copies the current configuration with fontScale forced to 1.0. Text sizes in this activity
     * therefore ignore the system font size.
     */
    private static Context withDefaultFontScale(Context context) {
        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.fontScale = 1.0f;
        return context.createConfigurationContext(configuration);
    }

    // Pads the view by the system window insets, leaving the bottom unpadded.
    private static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        // Each call sets all four paddings, so it overwrites any earlier padding, including the
        // bottom padding added in onCreate.
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), 0);
        return insets;
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(withDefaultFontScale(newBase));
    }

    private void initActionBar() {
        this.actionBar = getActionBar();
        if (this.actionBar != null) {
            this.actionBar.setDisplayOptions(4 | 8);
        }
    }

    private void readIntent(Intent intent) {
        this.modifyMode = intent.getBooleanExtra("modify_mode", false);
    }

    private void registerFinishReceiver() {
        Logger.logInfo("SafePasswordActivity registerFinishReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.close.safepassword.activity");
        // Registered with LocalBroadcastManager, so only broadcasts sent in this process through
        // the same manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, filter);
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so they
        // are registered here rather than in the manifest.
        registerReceiver(this.screenReceiver, intentFilter);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the password screen out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.la_safebox_password_activity);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getIntent() != null) {
            readIntent(getIntent());
        }
        initActionBar();
        // The fragment is shown before the screen receiver is registered, so passwordFragment is
        // set when the first lock event arrives.
        showPasswordFragment();
        registerScreenReceiver();
        View v = findViewById(R.id.safe_container);
        if (GestureBarHandler.isNavigationBarVisible(this)) {
            // When the navigation bar is visible, the container's bottom padding grows by the
            // bottom navigation height.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() + getResources().getDimensionPixelOffset(R.dimen.op_design_bottom_navigation_height));
        }
        if (v.getFitsSystemWindows()) {
            v.setOnApplyWindowInsetsListener(SafePasswordActivity::applyWindowInsets);
        }
        registerFinishReceiver();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so the mode and the clean flag come from it.
        // showPasswordFragment finds the existing fragment by tag instead of adding another.
        setIntent(intent);
        readIntent(intent);
        showPasswordFragment();
    }

    private void lockSafebox() {
        this.passwordFragment.clearCancellationSignal();
    }

    private void showPasswordFragment() {
        // Nothing happens while the activity is finishing or destroyed, so a late onNewIntent
        // commits no transaction.
        if (!isFinishing() && !isDestroyed()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            // A fragment found by tag is reused and only reconfigured, so repeated calls never
            // stack fragments. A new one replaces whatever is in safe_content.
            this.passwordFragment = (SafePasswordFragment) manager.findFragmentByTag("password_fragment_tag");
            if (this.passwordFragment == null) {
                this.passwordFragment = new SafePasswordFragment();
                trans.replace(R.id.safe_content, this.passwordFragment, "password_fragment_tag");
            }
            this.passwordFragment.setCallbackAndMode(this.passwordCallback, this.modifyMode, getIntent().getBooleanExtra("type_clean", false));
            // commitAllowingStateLoss lets this run after state is saved.
            // executePendingTransactions applies the change at once, so the fragment is attached
            // before the options menu is rebuilt.
            trans.commitAllowingStateLoss();
            manager.executePendingTransactions();
            invalidateOptionsMenu();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // This one item id is routed through onBackPressed. Every item, this one included, then
        // still goes to super.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.passwordFragment != null) {
            // Fingerprint listening follows window focus. Gaining focus restarts retries, and
            // losing it, for example to a dialog, cancels them.
            if (hasFocus) {
                this.passwordFragment.restartFingerprintRetry();
            } else {
                this.passwordFragment.cancelFingerprint();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 100 tells the fragment about the setup and goes on to
        // browsing. A cancelled setup, or a result for any other code, finishes this screen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (this.passwordFragment != null) {
                this.passwordFragment.onSetupPasswordRequested();
            }
            this.passwordCallback.onGoBrowse();
            return;
        }
        Logger.logInfo("SafePasswordActivity onActivityResult finish");
        finish();
    }

    private void unregisterFinishReceiver() {
        // Unregister failures are logged and swallowed, so onDestroy still reaches
        // super.onDestroy.
        try {
            Logger.logInfo("SafePasswordActivity unRegisterFinishReceiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        } catch (Exception e) {
            Logger.logInfo("SafePasswordActivity unRegisterFinishReceiver e = " + e);
        }
    }

    protected void onDestroy() {
        // Unregistered without a guard, which matches the unconditional registration in onCreate.
        unregisterReceiver(this.screenReceiver);
        unregisterFinishReceiver();
        super.onDestroy();
    }
}
