/*
 * Runs a numeric PIN screen for the safe box that can set a first PIN, check a stored one or
 * change it, and can also accept a fingerprint. Keypad digits reach the PIN editor, whose watcher
 * reports each length change; at six digits, or four while confirming, the entry is submitted and
 * checked against the stored password. Each submission moves a PasswordState and PasswordStep
 * pair, and that pair decides the header text. Wrong entries count toward a timed lockout, whose
 * count and time are saved in preferences so a recreated screen can resume the countdown. Delayed
 * runnables on one handler clear the entry, reset the step and drive the countdown, and success is
 * reported through the activity's PasswordCallback.
 */
package com.ixlalor.filemanager.safebox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.DeviceUtils;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.OPToast;

import java.lang.ref.WeakReference;

/**
 * Its lifecycle order matters: setCallbackAndMode may run before the view exists, onCreateView
 * binds views and restores any lockout, onResume starts fingerprint listening, and onPause cancels
 * it.
 */
public class SafePasswordFragment extends Fragment {
    /**
     * Wall-clock time of the latest wrong PIN, persisted with failedAttempts so a lockout can be
     * resumed within 30 seconds.
     */
    private long lastFailTime;
    /**
     * Set only while a four-digit entry is handled in Confirm, so submitPassword skips its usual
     * clear-and-refresh tail; it is reset at the end of every submission.
     */
    private boolean upgradePending;
    /**
     * True after a permanent fingerprint lockout error was shown, so the next Confirm/One header
     * appends the PIN instructions under that error instead of replacing it.
     */
    private boolean showingError;
    private PasswordState state;
    private SafePasswordActivity.PasswordCallback callback;
    private Context activityContext;
    private PasswordTextViewForPin passwordEditor;
    private ThemedAlertDialog dialog;
    private boolean fromSetup;
    /**
     * When true, the next startFingerprintIfNeeded call skips starting the sensor once and then
     * clears the flag.
     */
    private boolean fingerprintPending;
    private CancellationSignal cancellationSignal;
    private FingerprintManager fingerprintManager;
    /**
     * Counts the 50 ms retry attempts made by fingerprintRetryLoop; it stops after five and is
     * reset by restartFingerprintRetry.
     */
    private int fingerprintRetries;
    private boolean fingerprintPaused;
    private OPNumPadKey[] numPadKeys;
    private TextView headerText;
    /**
     * Bound to the looper of the thread that builds the fragment, so every posted runnable runs
     * there and can touch the views.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private PasswordStep step;
    private String firstPassword;
    /**
     * Wrong PINs since the last success; 5, 10 and 15 or more trigger a lockout, and 3, 8, 13 and
     * 4, 9, 14+ pick warning texts.
     */
    private int failedAttempts;
    /**
     * Seconds left in the lockout countdown, decremented once per tick by
     * lockoutCountdownRunnable.
     */
    private int lockoutSeconds;

    public SafePasswordFragment() {
        // None means the mode is not decided yet; initState later picks Init or Confirm, and
        // setCallbackAndMode may already have chosen Modify.
        this.state = PasswordState.None;
        this.fromSetup = false;
        this.step = PasswordStep.One;
        this.failedAttempts = 0;
        this.lastFailTime = 0L;
        this.showingError = false;
        this.firstPassword = "";
        this.upgradePending = false;
        this.fingerprintPaused = false;
        this.fingerprintPending = false;
        this.fingerprintRetries = 0;
        this.lockoutSeconds = 30;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        // Kept as a field because the fingerprint, preference and toast calls use it;
        // onDestroyView sets it back to null.
        this.activityContext = this.getActivity();
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Captured here as well as in onActivityCreated because onCreateView, which runs before
        // onActivityCreated, already needs it for the fingerprint service and preferences.
        this.activityContext = this.getActivity();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater,  ViewGroup viewGroup,  Bundle bundle) {
        // Inflated without a parent, so layout params from the container are not applied and the
        // fragment manager attaches the returned view.
        View view = layoutInflater.inflate(R.layout.la_safebox_password_fragment, null);
        this.initFingerprintManager();
        // Views must be bound before the header update and the lockout restore, both of which use
        // headerText and the keypad keys.
        this.bindViews(view);
        this.initState();
        this.updateHeaderText();
        // Runs after updateHeaderText so that a resumed lockout countdown replaces the normal
        // prompt.
        this.restoreLockout();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Every pending runnable touches headerText, the editor or the keys, so all are removed
        // before the view goes away.
        this.handler.removeCallbacks(this.clearErrorRunnable);
        this.handler.removeCallbacks(this.resetRunnable);
        this.handler.removeCallbacks(this.lockoutCountdownRunnable);
        this.handler.removeCallbacks(this.fingerprintRetryLoop);
        this.handler.removeCallbacks(this.fingerprintRetryRunnable);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.activityContext = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the screen is not visible; onResume starts it again through
        // restartFingerprintRetry.
        this.cancelFingerprint();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.headerText != null) {
            this.headerText.setVisibility(View.VISIBLE);
        }
        // Resets the retry budget, so each resume gets a fresh set of five short retries.
        this.restartFingerprintRetry();
    }

    public void clearCancellationSignal() {
        // Drops the reference without cancelling, unlike cancelFingerprint.
        this.cancellationSignal = null;
    }

    public void cancelFingerprint() {
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
        // Once the signal is null isFingerprintListening is false, so this refresh changes the
        // header only when no signal was held and listening was already possible.
        this.refreshPrompt();
    }

    public void setFingerprintPaused(final boolean fingerprintPaused) {
        this.fingerprintPaused = fingerprintPaused;
        if (fingerprintPaused) {
            this.cancelFingerprint();
        }
    }

    public void restartFingerprintRetry() {
        this.fingerprintRetries = 0;
        this.startFingerprintIfNeeded();
    }

    private void initFingerprintManager() {
        // Must run after activityContext is set; the result may be null on devices without the
        // service, which canUseFingerprint guards against.
        this.fingerprintManager = this.activityContext.getSystemService(FingerprintManager.class);
    }

    private void initState() {
        // With no stored password the screen is forced into setup mode and the callback is told
        // so; otherwise None becomes Confirm, while a Modify chosen earlier by setCallbackAndMode
        // is kept.
        if (!SharePreferenceUtil.hasSafeBoxPassword(this.activityContext)) {
            this.state = PasswordState.Init;
            if (this.callback != null) {
                this.callback.onSetPassword();
            }
        } else if (this.state == PasswordState.None) {
            this.state = PasswordState.Confirm;
        }
    }

    private boolean isFingerprintListening() {
        // A held, uncancelled signal means authenticate is active, unless a lockout error has
        // paused fingerprint use.
        return this.cancellationSignal != null && !this.cancellationSignal.isCanceled() && !this.fingerprintPaused;
    }

    private boolean isLockedOut() {
        // Example: the fifth wrong PIN gives 5 and locks; the sixth through ninth do not, the
        // tenth locks again, and from the fifteenth on every failure locks.
        return this.failedAttempts == 5 || this.failedAttempts == 10 || this.failedAttempts >= 15;
    }

    private int getWrongPinResId() {
        // Example: after the third wrong PIN the general warning shows, after the fourth the
        // one-left warning, and other counts show the plain wrong-PIN text.
        if (this.failedAttempts == 3 || this.failedAttempts == 8 || this.failedAttempts == 13) {
            return R.string.lb_wrong_pin_warning;
        }
        if (this.failedAttempts == 4 || this.failedAttempts == 9 || this.failedAttempts > 13) {
            return R.string.lb_wrong_pin_warning_one;
        }
        return R.string.lb_wrong_pin;
    }

    private void refreshPrompt() {
        // Skipped during a step-Two lockout because updateHeaderText would restart the countdown
        // from 30 seconds.
        if (this.isFingerprintListening() && (this.step != PasswordStep.Two || !this.isLockedOut())) {
            this.updateHeaderText();
        }
    }

    private void updateHeaderText() {
        // Steps per state: Init uses One (first entry), Two (repeat) and Three (mismatch); Confirm
        // uses One (entry) and Two (wrong PIN); Modify uses One (old), Two (wrong old), Three
        // (new), Four (repeat) and Five (mismatch).
        switch (this.state) {
            case Init: {
                if (this.callback != null) {
                    this.callback.onTitleRes(R.string.set_password_title);
                }
                if (this.step == PasswordStep.One) {
                    this.headerText.setText(R.string.set_password_one);
                }
                else if (this.step == PasswordStep.Two) {
                    this.headerText.setText(R.string.set_password_two);
                }
                else if (this.step == PasswordStep.Three) {
                    this.headerText.setText(R.string.set_password_three);
                }
                break;
            }
            case Confirm: {
                if (this.callback != null) {
                    this.callback.onTitleRes(R.string.confirm_password_title);
                }
                if (this.step == PasswordStep.One) {
                    // With more than 13 failures the one-left warning stays in place of the
                    // instructions, even after the step resets to One.
                    if (this.failedAttempts > 13) {
                        this.headerText.setText(R.string.lb_wrong_pin_warning_one);
                        break;
                    }
                    // A permanent-lockout fingerprint error is still on screen, so the
                    // instructions are added below it; this branch returns early and skips the
                    // final visibility call.
                    if (this.showingError) {
                        this.headerText.append("\n");
                        this.headerText.append(GestureBarApplication.getAppContext().getString(R.string.lb_pin_instructions));
                        this.showingError = false;
                        return;
                    }
                    this.headerText.setText(R.string.lb_pin_instructions);
                    return;
                }
                else {
                    if (this.step == PasswordStep.Two) {
                        // A locked-out count restarts a full 30-second countdown, saves the count
                        // and time for restoreLockout, and disables every key; resetRunnable is
                        // removed so the step stays Two until the user types again.
                        if (this.isLockedOut()) {
                            this.lockoutSeconds = 30;
                            this.handler.removeCallbacks(this.resetRunnable);
                            this.handler.removeCallbacks(this.lockoutCountdownRunnable);
                            this.handler.post(this.lockoutCountdownRunnable);
                            this.saveLockoutState();
                            for (final OPNumPadKey numPadKey : this.numPadKeys) {
                                numPadKey.setupState(false);
                            }
                            return;
                        }
                        // Shown only until resetRunnable moves back to step One after five
                        // seconds, or until the next digit is typed.
                        this.headerText.setText(this.getWrongPinResId());
                        break;
                    }
                    return;
                }
            }
            case Modify: {
                if (this.callback != null) {
                    this.callback.onTitleRes(R.string.modify_password_title);
                }
                if (this.step == PasswordStep.One) {
                    this.headerText.setText(R.string.modify_password_one);
                }
                else if (this.step == PasswordStep.Two) {
                    // Same lockout handling as in Confirm, because a wrong old PIN in Modify also
                    // counts toward failedAttempts.
                    if (this.isLockedOut()) {
                        this.lockoutSeconds = 30;
                        this.handler.removeCallbacks(this.resetRunnable);
                        this.handler.removeCallbacks(this.lockoutCountdownRunnable);
                        this.handler.post(this.lockoutCountdownRunnable);
                        this.saveLockoutState();
                        for (final OPNumPadKey numPadKey2 : this.numPadKeys) {
                            numPadKey2.setupState(false);
                        }
                        return;
                    }
                    this.headerText.setText(R.string.confirm_password_two);
                }
                else if (this.step == PasswordStep.Three) {
                    this.headerText.setText(R.string.modify_password_three);
                }
                else if (this.step == PasswordStep.Four) {
                    this.headerText.setText(R.string.modify_password_four);
                }
                else if (this.step == PasswordStep.Five) {
                    this.headerText.setText(R.string.modify_password_five);
                }
                break;
            }
            default: {
                return;
            }
        }
        // Reached only through a break; branches that return leave the visibility as it was.
        this.headerText.setVisibility(View.VISIBLE);
    }

    private void onPasswordLengthChanged(final int length) {
        // The first digit typed after an error or mismatch ends that error step at once instead of
        // waiting for resetRunnable, so the header goes back to the entry prompt.
        switch (this.state) {
            case Init: {
                if (length == 1 && this.step == PasswordStep.Three) {
                    this.handler.removeCallbacks(this.resetRunnable);
                    this.step = PasswordStep.One;
                    break;
                }
                break;
            }
            case Confirm: {
                // This also ends a finished lockout: the step stays Two through the countdown and
                // goes back to One when typing resumes.
                if (length == 1 && this.step == PasswordStep.Two) {
                    this.handler.removeCallbacks(this.resetRunnable);
                    this.step = PasswordStep.One;
                    break;
                }
                break;
            }
            case Modify: {
                if (length == 1 && this.step == PasswordStep.Two) {
                    this.handler.removeCallbacks(this.resetRunnable);
                    this.step = PasswordStep.One;
                }
                // A mismatch while repeating a new PIN returns to Three, so the new PIN is entered
                // again without re-checking the old one.
                if (length == 1 && this.step == PasswordStep.Five) {
                    this.handler.removeCallbacks(this.resetRunnable);
                    this.step = PasswordStep.Three;
                    break;
                }
                break;
            }
        }
        // Runs on every length change, so during a lockout on step Two it restarts the countdown;
        // the keys are disabled then, which normally keeps this from happening.
        this.updateHeaderText();
    }

    private void submitPassword() {
        // Called by PasswordWatcher at six digits in any state, or at four digits in Confirm.
        switch (this.state) {
            case Init: {
                if (this.step == PasswordStep.One) {
                    // Init/One only records the first entry; it is compared with the repeat in
                    // step Two.
                    this.firstPassword = this.passwordEditor.getText();
                    this.step = PasswordStep.Two;
                    break;
                }
                if (this.step == PasswordStep.Two) {
                    final String text = this.passwordEditor.getText();
                    if (!text.equals(this.firstPassword)) {
                        this.step = PasswordStep.Three;
                        this.handler.removeCallbacks(this.resetRunnable);
                        // The mismatch text stays for five seconds before resetRunnable returns to
                        // step One and the user must start over.
                        this.handler.postDelayed(this.resetRunnable, 5000L);
                        break;
                    }
                    SharePreferenceUtil.setSafeBoxPassword(this.activityContext, text);
                    this.finishPasswordSetup();
                    break;
                }
                break;
            }
            case Confirm: {
                if (this.step == PasswordStep.One) {
                    final String text2 = this.passwordEditor.getText();
                    // Six-digit entries are checked normally; each wrong one adds to
                    // failedAttempts and records the time used for the lockout.
                    if (text2.length() != 4) {
                        if (!SharePreferenceUtil.verifySafeBoxPassword(this.activityContext, text2)) {
                            this.failedAttempts++;
                            this.lastFailTime = System.currentTimeMillis();
                            this.step = PasswordStep.Two;
                            this.handler.removeCallbacks(this.resetRunnable);
                            this.handler.postDelayed(this.resetRunnable, 5000L);
                            break;
                        }
                        this.finishPasswordSetup();
                        break;
                    }
                    else {
                        // A 4-digit entry only counts when it matches an old PIN that needs upgrading
                        this.upgradePending = true;
                        if (SharePreferenceUtil.verifySafeBoxPassword(this.activityContext, text2)) {
                            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this.getContext());
                            builder.setTitle(R.string.password_upgrade_dialog_title);
                            builder.setMessage(R.string.password_upgrade_dialog_message);
                            // Cancel accepts the current PIN as it is and goes on as after a
                            // successful check.
                            builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                                public void onClick( final DialogInterface dialogInterface, final int which) {
                                    SafePasswordFragment.this.finishPasswordSetup();
                                    dialogInterface.dismiss();
                                }
                            });
                            // OK asks the callback to start setting a password; this callback
                            // field is not null-checked.
                            builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                                public void onClick( final DialogInterface dialogInterface, final int which) {
                                    SafePasswordFragment.this.callback.onSetPassword();
                                    dialogInterface.dismiss();
                                }
                            });
                            // Not cancelable, so the user must pick one of the two buttons.
                            builder.setCancelable(false);
                            SafePasswordFragment.this.dialog = builder.create();
                            SafePasswordFragment.this.dialog.show();
                        }
                        break;
                    }
                }
                break;
            }
            case Modify: {
                if (this.step == PasswordStep.One) {
                    final String text3 = this.passwordEditor.getText();
                    // The old PIN must match before a new one can be entered; a wrong one counts
                    // toward lockout just as in Confirm.
                    if (!SharePreferenceUtil.verifySafeBoxPassword(this.activityContext, text3)) {
                        this.failedAttempts++;
                        this.lastFailTime = System.currentTimeMillis();
                        this.step = PasswordStep.Two;
                        this.handler.removeCallbacks(this.resetRunnable);
                        this.handler.postDelayed(this.resetRunnable, 5000L);
                        break;
                    }
                    this.step = PasswordStep.Three;
                    break;
                }
                else if (this.step == PasswordStep.Three) {
                    // Same two-entry pattern as setup: the new PIN is held until step Four repeats
                    // it.
                    this.firstPassword = this.passwordEditor.getText();
                    this.step = PasswordStep.Four;
                    break;
                }
                else {
                    if (this.step == PasswordStep.Four) {
                        final String text4 = this.passwordEditor.getText();
                        if (!text4.equals(this.firstPassword)) {
                            this.step = PasswordStep.Five;
                            this.handler.removeCallbacks(this.resetRunnable);
                            this.handler.postDelayed(this.resetRunnable, 5000L);
                            break;
                        }
                        // The toast and the save happen only when both new entries match.
                        OPToast.makeText(this.activityContext, R.string.change_password_toast, Toast.LENGTH_SHORT).show();
                        SharePreferenceUtil.setSafeBoxPassword(this.activityContext, text4);
                        this.finishPasswordSetup();
                        break;
                    }
                    break;
                }
            }
        }
        // After a normal submission the entry is cleared after 200 ms, leaving time to see the
        // last digit, and the header shows the new step.
        if (!this.upgradePending) {
            this.handler.removeCallbacks(this.clearErrorRunnable);
            this.handler.postDelayed(this.clearErrorRunnable, 200L);
            this.updateHeaderText();
        }
        this.upgradePending = false;
    }

    private void finishPasswordSetup() {
        // Nothing happens without a callback, so the counters and keys stay as they are until one
        // is set.
        if (this.callback != null) {
            this.failedAttempts = 0;
            this.lastFailTime = 0L;
            // Clears the persisted count and time so restoreLockout finds no recent failures on
            // the next view.
            SharePreferenceUtil.setPasswordMarkCount(GestureBarApplication.getAppContext(), 0);
            SharePreferenceUtil.setLastMarkTime(GestureBarApplication.getAppContext(), 0L);
            this.handler.removeCallbacks(this.lockoutCountdownRunnable);
            for (final OPNumPadKey numPadKey : this.numPadKeys) {
                numPadKey.setupState(true);
            }
            this.step = PasswordStep.One;
            // The fragment returns to Confirm step One whichever mode it was in, so a later return
            // to this screen asks for the PIN.
            this.state = PasswordState.Confirm;
            // fromSetup chooses which follow-up the callback runs after success.
            if (this.fromSetup) {
                this.callback.onCleanSafebox();
            }
            else {
                this.callback.onGoBrowse();
            }
        }
    }

    private void startFingerprint() {
        // Without a stored password there is nothing to unlock, so the sensor is not started.
        if (!SharePreferenceUtil.hasSafeBoxPassword(this.activityContext)) {
            return;
        }
        if (this.canUseFingerprint()) {
            // The signal is created before the permission check, so isFingerprintListening can be
            // true even when authenticate was never called.
            this.cancellationSignal = new CancellationSignal();
            if (ContextCompat.checkSelfPermission(this.activityContext, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.showingError = false;
            // No crypto object, flags 0 and a null handler, so FingerprintCallback runs on the
            // main looper.
            this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, new FingerprintCallback(), null);
        }
        // After a lockout pause, fingerprint use is enabled again and the prompt is refreshed 100
        // ms later rather than at once.
        if (this.fingerprintPaused) {
            this.setFingerprintPaused(false);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SafePasswordFragment.this.refreshPrompt();
                }
            }, 100L);
        }
        else {
            this.refreshPrompt();
        }
    }

    private boolean canUseFingerprint() {
        // Fingerprint use requires the preference switch, the permission, and not being in
        // multi-window mode on devices with custom fingerprint support.
        if (!SharePreferenceUtil.isShowHiddenFinger(this.activityContext)) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(this.activityContext, "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (((Activity) this.activityContext).isInMultiWindowMode() && PasswordUtils.hasCustomFingerprintSupport()) {
            return false;
        }
        // If the fingerprint service reports the system UI as its current client, or this app is
        // not in the foreground, a retry is scheduled; otherwise an active listener blocks a
        // second start, and enrolled fingerprints are required.
        if (!"com.android.systemui".equals(this.getForegroundPackage())) {
            if (this.isFingerprintListening()) {
                return false;
            }
            if (DeviceUtils.isAppInForeground(GestureBarApplication.getAppContext())) {
                return this.fingerprintManager != null && this.fingerprintManager.hasEnrolledFingerprints();
            }
        }
        // Fingerprint is not usable right now; try again shortly
        this.handler.removeCallbacks(this.fingerprintRetryLoop);
        // Each retry goes back through startFingerprintIfNeeded; fingerprintRetryLoop stops after
        // five tries, about 250 ms in total.
        this.handler.postDelayed(this.fingerprintRetryLoop, 50L);
        return false;
    }

    private String getForegroundPackage() {
        // Asks the platform fingerprint service which package holds authentication, through
        // HiddenApiCompat helpers.
        String s = HiddenApiCompat.getAuthenticatedPackage(HiddenApiCompat.getSystemService("fingerprint"));
        if (TextUtils.isEmpty(s)) {
            // Never returns null, so the caller can compare directly with a package name.
            s = "";
        }
        return s;
    }

    private void restoreLockout() {
        final long passwordMarkTime = SharePreferenceUtil.getPasswordMarkTime(GestureBarApplication.getAppContext());
        final int passwordMarkCount = SharePreferenceUtil.getPasswordMarkCount(GestureBarApplication.getAppContext());
        // Example: a failure saved 12,500 ms ago gives elapsed 12,500, so the count is restored
        // and, if it locks, the countdown starts at 30 - 12 = 18 seconds.
        final long elapsed = System.currentTimeMillis() - passwordMarkTime;
        // Any failure within the 30-second window restores the count, so warnings continue from
        // where they were even without a lockout.
        if (elapsed < 30000L) {
            this.failedAttempts = passwordMarkCount;
            this.lastFailTime = passwordMarkTime;
        }
        // The same thresholds as isLockedOut, applied to the saved count: step Two is restored,
        // the countdown resumes from the remaining seconds, and the keys are disabled.
        if (elapsed < 30000L && (passwordMarkCount == 5 || passwordMarkCount == 10 || passwordMarkCount >= 15)) {
            this.failedAttempts = passwordMarkCount;
            this.lastFailTime = passwordMarkTime;
            this.step = PasswordStep.Two;
            this.lockoutSeconds = (int)(30L - elapsed / 1000L);
            this.handler.removeCallbacks(this.resetRunnable);
            this.handler.removeCallbacks(this.lockoutCountdownRunnable);
            this.handler.post(this.lockoutCountdownRunnable);
            for (final OPNumPadKey numPadKey : this.numPadKeys) {
                numPadKey.setupState(false);
            }
        }
    }

    public void saveLockoutState() {
        // Read back by restoreLockout, which ignores the values once 30 seconds have passed.
        SharePreferenceUtil.setPasswordMarkCount(GestureBarApplication.getAppContext(), this.failedAttempts);
        SharePreferenceUtil.setPasswordMarkTime(GestureBarApplication.getAppContext(), this.lastFailTime);
    }

    private void bindViews(final View view) {
        this.headerText = (TextView)view.findViewById(R.id.header_text);
        (this.passwordEditor = (PasswordTextViewForPin)view.findViewById(R.id.password_editor)).setTextChangeListener(new PasswordWatcher(this));
        // Array order is key0 through key9; the lockout code disables and re-enables all ten
        // together.
        this.numPadKeys = new OPNumPadKey[] { (OPNumPadKey)view.findViewById(R.id.key0), (OPNumPadKey)view.findViewById(R.id.key1), (OPNumPadKey)view.findViewById(R.id.key2), (OPNumPadKey)view.findViewById(R.id.key3), (OPNumPadKey)view.findViewById(R.id.key4), (OPNumPadKey)view.findViewById(R.id.key5), (OPNumPadKey)view.findViewById(R.id.key6), (OPNumPadKey)view.findViewById(R.id.key7), (OPNumPadKey)view.findViewById(R.id.key8), (OPNumPadKey)view.findViewById(R.id.key9) };
        for (final OPNumPadKey numPadKey : this.numPadKeys) {
            // Each key sends its digit straight to the editor; the fragment sees input only
            // through the text watcher.
            numPadKey.setPasswordController(this.passwordEditor);
        }
        view.findViewById(R.id.key_delete).setOnClickListener((View.OnClickListener)new View.OnClickListener() {
            public void onClick( final View view) {
                // Deleting changes the length, so the watcher runs and may leave an error step.
                SafePasswordFragment.this.passwordEditor.deleteLastChar();
            }
        });
    }

    public void onSetupPasswordRequested() {
        // Applies only when the screen was in setup mode and a password has since been stored; it
        // switches to Confirm.
        if (this.state != PasswordState.Init || !SharePreferenceUtil.hasSafeBoxPassword(this.activityContext)) {
            return;
        }
        this.state = PasswordState.Confirm;
        // Makes the next startFingerprintIfNeeded call skip one start right after this switch.
        this.fingerprintPending = true;
        this.updateHeaderText();
    }

    public void setCallbackAndMode(final SafePasswordActivity.PasswordCallback callback, final boolean modify, final boolean fromSetup) {
        this.fromSetup = fromSetup;
        this.callback = callback;
        // A false modify keeps the current state, which initState later turns into Init or
        // Confirm.
        if (modify) {
            this.state = PasswordState.Modify;
        }
        this.step = PasswordStep.One;
        this.updateHeaderText();
    }

    public void startFingerprintIfNeeded() {
        // Fingerprint counts only where a PIN is being checked: Confirm in any step, or Modify
        // while the old PIN is asked for (steps One and Two).
        if (this.state != PasswordState.Confirm && (this.state != PasswordState.Modify || (this.step != PasswordStep.One && this.step != PasswordStep.Two))) {
            this.fingerprintPending = false;
            return;
        }
        if (!this.fingerprintPending) {
            this.startFingerprint();
        }
        this.fingerprintPending = false;
    }

    private final Runnable fingerprintRetryLoop = new Runnable() {
        @Override
        public void run() {
            // Post-increment: runs for counts 0 to 4, so at most five retries until
            // restartFingerprintRetry resets the counter.
            if (fingerprintRetries++ < 5) {
                startFingerprintIfNeeded();
            }
        }
    };

    /**
     * Posted five seconds after a temporary fingerprint lockout to try the sensor again.
     */
    private final Runnable fingerprintRetryRunnable = this::startFingerprintIfNeeded;

    /**
     * Posted five seconds after a mismatch or wrong PIN; every state returns to step One, and
     * updateHeaderText shows the matching prompt.
     */
    private final Runnable resetRunnable = () -> {
        switch (SafePasswordFragment.this.state) {
            case Init:
                SafePasswordFragment.this.step = PasswordStep.One;
                SafePasswordFragment.this.updateHeaderText();
                break;
            case Confirm:
                SafePasswordFragment.this.step = PasswordStep.One;
                SafePasswordFragment.this.updateHeaderText();
                break;
            case Modify:
                SafePasswordFragment.this.step = PasswordStep.One;
                SafePasswordFragment.this.updateHeaderText();
                break;
        }
    };

    private final Runnable clearErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared after 200 ms so the last digit is briefly visible; the watcher then sees
            // length 0 and shows the header again.
            SafePasswordFragment.this.passwordEditor.clearText(true);
        }
    };

    private final Runnable lockoutCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The plural form follows the remaining seconds, for example 1 second versus 2
            // seconds.
            final String lockoutMessage = getResources().getQuantityString(R.plurals.lb_too_many_failed_attempts_countdown, lockoutSeconds, new Object[] { lockoutSeconds });
            headerText.setText((CharSequence)lockoutMessage);
            headerText.setVisibility(View.VISIBLE);
            // Starting from 30 this shows 30 down to 0, 31 ticks about one second apart; at the 0
            // tick the instructions return and the keys are enabled again.
            if (lockoutSeconds > 0) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000L);
            }
            else {
                headerText.setText(R.string.lb_pin_instructions);
                for (OPNumPadKey key : numPadKeys) {
                    key.setupState(true);
                }
            }
            // Decrements after display, so the value shown is the current second and the final
            // value ends at -1.
            lockoutSeconds--;
        }
    };

    public enum PasswordStep {
        One, // 0
        Two, // 1
        Three, // 2
        Four, // 3
        Five; // 4
    }

    public enum PasswordState {
        None, // 0
        Init, // 1
        Confirm, // 2
        Modify; // 3
    }

    /**
     * Results arrive while the sensor is listening in Confirm or in Modify steps One and Two.
     */
    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Code 7 matches FingerprintManager's temporary lockout error: fingerprint use is
            // paused, the system message is shown, and a restart is tried after five seconds.
            if (errorCode == 7) {
                SafePasswordFragment.this.setFingerprintPaused(true);
                if (SafePasswordFragment.this.headerText != null) {
                    SafePasswordFragment.this.headerText.setText(errString);
                    SafePasswordFragment.this.headerText.setVisibility(View.VISIBLE);
                }

                SafePasswordFragment.this.handler.removeCallbacks(SafePasswordFragment.this.fingerprintRetryRunnable);
                SafePasswordFragment.this.handler.postDelayed(SafePasswordFragment.this.fingerprintRetryRunnable, 5000L);
            } else if (errorCode == 9 && SafePasswordFragment.this.headerText != null) {
                SafePasswordFragment.this.headerText.setText(errString);
                SafePasswordFragment.this.headerText.setVisibility(View.VISIBLE);
                SafePasswordFragment.this.showingError = true;
            }

        }

        @Override
        public void onAuthenticationFailed() {
            // A non-matching finger only changes the header text; it does not count toward
            // failedAttempts or the PIN lockout.
            if (SafePasswordFragment.this.headerText != null) {
                SafePasswordFragment.this.headerText.setText(R.string.identify_error);
                SafePasswordFragment.this.headerText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            switch (SafePasswordFragment.this.state) {
                // In Confirm a fingerprint counts as a correct PIN; in Modify it replaces the old
                // PIN and moves straight to entering the new one.
                case Confirm:
                    SafePasswordFragment.this.finishPasswordSetup();
                    break;
                case Modify:
                    SafePasswordFragment.this.step = PasswordStep.Three;
                    SafePasswordFragment.this.cancelFingerprint();
                    break;
                default:
                    break;
            }

            // Clears any partly typed digits, as after a PIN submission.
            SafePasswordFragment.this.handler.removeCallbacks(SafePasswordFragment.this.clearErrorRunnable);
            SafePasswordFragment.this.handler.postDelayed(SafePasswordFragment.this.clearErrorRunnable, 200L);
            SafePasswordFragment.this.updateHeaderText();
        }
    }

    private static class PasswordWatcher extends WeakReferenceCallback<SafePasswordFragment> {
        public PasswordWatcher(final SafePasswordFragment safePasswordFragment) {
            super(safePasswordFragment);
        }

        @Override
        public void onTextChanged(String text) {
            // Visibility 4 is INVISIBLE and 0 is VISIBLE: the header hides while digits are
            // present and reappears when the entry is empty.
            final int length = text.length();
            getRef().headerText.setVisibility(length > 0 ? 4 : 0);
            if (isAlive()) {
                getRef().onPasswordLengthChanged(length);
            }
            // Four digits submit at once only in Confirm, where they can match an older four-digit
            // PIN.
            if (isAlive() && length == 4 && getRef().state == PasswordState.Confirm) {
                getRef().submitPassword();
            }
            // Six digits submit in every state; a four-digit Confirm entry that was not accepted
            // also reaches this point once six digits are typed.
            if (isAlive() && length == 6) {
                getRef().submitPassword();
            }
        }
    }

    /**
     * Base for editor listeners that must not keep their owner alive; subclasses check isAlive
     * before using getRef.
     */
    public static abstract class WeakReferenceCallback<T> implements PasswordTextViewForPin.TextChangeListener
    {
        private WeakReference<T> ref;

        public WeakReferenceCallback(final T t) {
            this.ref = new WeakReference<T>(t);
        }

        protected T getRef() {
            // Returns null once the referenced object has been garbage collected.
            return this.ref.get();
        }

        public boolean isAlive() {
            return this.ref.get() != null;
        }
    }
}
