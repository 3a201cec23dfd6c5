/*
 * Drives the safe box's six-digit password screen through three flows: setting a first password
 * (Init), unlocking (Confirm), and changing it (Modify). A PasswordController gathers digits from
 * the number pad and reports each change to MyPasswordListener, which calls changeValue on every
 * digit and doComplete at six. doComplete moves mCurrentStep through the current mode's steps, and
 * updateView redraws the header for each step. Wrong unlock attempts are counted; at 5 or 10 and
 * above the keys lock for 30 seconds, and onBackPressed saves the count and time so the next
 * screen can resume the lockout. Fingerprint unlock runs alongside password entry only while an
 * existing password is being checked.
 */
package com.ixlalor.filemanager.safebox;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.LocalUtil;
import com.ixlalor.filemanager.utils.MediaStorageUtil;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;

public class PasswordFragment extends Fragment {

    private TextView mHeader;
    private ImageView mFingerIcon;
    private FingerprintManager mFingerprintManager;
    private OPNumPadKey[] mNumberKeys;
    private PasswordController mPasswordController;
    /**
     * None until parseSafeMode or setInit picks a flow; parseSafeMode only replaces None, so a
     * Modify set earlier by setInit is kept.
     */
    private PasswordMode mCurrentMode = PasswordMode.None;
    /**
     * Init uses One (enter), Two (repeat) and Three (mismatch); Confirm uses One (enter) and Two
     * (wrong); Modify uses One (old), Two (wrong old), Three (new), Four (repeat new) and Five
     * (mismatch).
     */
    private StepState mCurrentStep = StepState.One;
    private SafePasswordActivity.PasswordCallback mMyListener;
    /**
     * Every delayed runnable below runs on this handler, on the looper of the thread that created
     * the fragment.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private CancellationSignal mCancellationSignal;
    /**
     * Wrong-password count for Confirm and Modify; it is persisted so the lockout survives leaving
     * and reopening the screen.
     */
    private int mErrorCount = 0;
    private long mMarkTime = 0;
    /**
     * Holds the first entry in Init step One or Modify step Three so the repeated entry can be
     * compared with it.
     */
    private String mFirstPassword = "";
    /**
     * Posted 5 seconds after an error step so the error text goes back to an entry prompt if the
     * user types nothing; changeValue cancels it once a new digit arrives.
     */
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            switch (mCurrentMode) {
                case Init:
                    mCurrentStep = StepState.One;
                    updateView();
                    break;
                case Confirm:
                    mCurrentStep = StepState.One;
                    updateView();
                    break;
                case Modify:
                    mCurrentStep = StepState.Three;
                    updateView();
                    break;
            }
        }
    };
    private final Runnable mPasswordReset = new Runnable() {
        @Override
        public void run() {
            mPasswordController.reset();
        }
    };
    /**
     * Seconds left in the lockout countdown; updateView sets it to 30 and tryReloadView sets it to
     * what remains.
     */
    private int mSecond = 30;

    /**
     * Ticks once a second: it shows mSecond, decrements it, and reposts itself while time remains.
     * Starting from 30, the header reads 30 down to 1, and on the tick where mSecond reaches 0 the
     * prompt returns and the keys are enabled again.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            String txt = String.format(getString(R.string.intermission_retry), mSecond + "");
            mHeader.setText(LocalUtil.getFormatString(txt, mSecond));
            mSecond--;
            if (mSecond > 0) {
                // Removing before posting keeps only one tick pending, so the countdown cannot run
                // twice as fast.
                mHandler.removeCallbacks(mUpdateRunnable);
                mHandler.postDelayed(mUpdateRunnable, 1000);
            } else {
                if (mCurrentMode == PasswordMode.Confirm) {
                    mHeader.setText(R.string.confirm_password_one);
                } else {
                    mHeader.setText(R.string.modify_password_one);
                }
                for (OPNumPadKey n : mNumberKeys) {
                    n.setupState(true);
                }
            }
        }
    };

    /**
     * Saves the error count and last error time so tryReloadView can restore a lockout that is
     * still running when the screen is reopened.
     */
    public void onBackPressed() {
        SharePreferenceUtil.setPasswordMarkCount(getContext(), mErrorCount);
        SharePreferenceUtil.setPasswordMarkTime(getContext(), mMarkTime);
    }

    public static enum PasswordMode {
        None, Init, Confirm, Modify
    }

    public static enum StepState {
        One, Two, Three, Four, Five
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run before initViews, because initViews hands mPasswordController to the
        // dots and keys. tryReloadView runs last so a restored countdown replaces the header that
        // updateView just set.
        View parent = inflater.inflate(R.layout.la_safebox_password_fragment, null);
        initData();
        initViews(parent);
        parseSafeMode();
        updateView();
        tryReloadView();
        return parent;
    }

    /**
     * Resumes a lockout only if the last error was less than 30 seconds ago and the saved count is
     * 5 or at least 10. For example, a saved time 12,500 ms ago gives mSecond = 30 - 12 = 18, and
     * the keys stay disabled until the countdown ends.
     */
    private void tryReloadView() {
        long timePreference = SharePreferenceUtil.getPasswordMarkTime(getContext());
        int countPreference = SharePreferenceUtil.getPasswordMarkCount(getContext());
        long interval = System.currentTimeMillis() - timePreference;
        if (interval >= 30000) return;
        if (countPreference != 5 && countPreference < 10) return;
        mErrorCount = countPreference;
        mMarkTime = timePreference;
        mCurrentStep = StepState.Two;
        mSecond = 30 - (int) (interval / 1000);
        mHandler.removeCallbacks(mResetRunnable);
        mHandler.removeCallbacks(mUpdateRunnable);
        mHandler.post(mUpdateRunnable);
        for (OPNumPadKey n : mNumberKeys) {
            n.setupState(false);
        }
    }

    /**
     * Fingerprint is offered only when an existing password is being checked, meaning Confirm or
     * the old-password steps of Modify, and never while a new password is being chosen.
     */
    public void registerFingerprint() {
        if (mCurrentMode == PasswordMode.Confirm ||
                (mCurrentMode == PasswordMode.Modify && (mCurrentStep == StepState.One || mCurrentStep == StepState.Two))) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerFingerprint();
    }

    private void initData() {
        mFingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        mPasswordController = new PasswordController();
        mPasswordController.addListener(new MyPasswordListener(this));
    }

    /**
     * Called when the sixth digit arrives. It reads the entered password, checks or stores it for
     * the current step, and advances the step. Wrong unlock entries bump mErrorCount and stamp
     * mMarkTime; mismatches and wrong entries schedule mResetRunnable.
     */
    private void doComplete() {
        String inputPassword;
        switch (mCurrentMode) {
            case Init:
                if (mCurrentStep == StepState.One) {
                    mFirstPassword = mPasswordController.getPassword();
                    mCurrentStep = StepState.Two;
                } else if (mCurrentStep == StepState.Two) {
                    inputPassword = mPasswordController.getPassword();
                    if (!inputPassword.equals(mFirstPassword)) {
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.postDelayed(mResetRunnable, 5000);
                        mCurrentStep = StepState.Three;
                    } else {
                        // The two Init entries match, so the password is saved and the box opens.
                        SharePreferenceUtil.setSafeBoxPassword(getActivity(), inputPassword);
                        gotoBrowse();
                    }
                }
                break;
            case Confirm:
                if (mCurrentStep == StepState.One) {
                    inputPassword = mPasswordController.getPassword();
                    if (!SharePreferenceUtil.verifySafeBoxPassword(getActivity(), inputPassword)) {
                        mErrorCount++;
                        mMarkTime = System.currentTimeMillis();
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.postDelayed(mResetRunnable, 5000);
                        mCurrentStep = StepState.Two;
                    } else {
                        gotoBrowse();
                    }
                }
                break;
            case Modify:
                if (mCurrentStep == StepState.One) {
                    inputPassword = mPasswordController.getPassword();
                    if (!SharePreferenceUtil.verifySafeBoxPassword(getActivity(), inputPassword)) {
                        mErrorCount++;
                        mMarkTime = System.currentTimeMillis();
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.postDelayed(mResetRunnable, 5000);
                        mCurrentStep = StepState.Two;
                    } else {
                        mCurrentStep = StepState.Three;
                    }
                } else if (mCurrentStep == StepState.Three) {
                    mFirstPassword = mPasswordController.getPassword();
                    mCurrentStep = StepState.Four;
                } else if (mCurrentStep == StepState.Four) {
                    inputPassword = mPasswordController.getPassword();
                    if (!inputPassword.equals(mFirstPassword)) {
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.postDelayed(mResetRunnable, 5000);
                        mCurrentStep = StepState.Five;
                    } else {
                        // The new password was entered the same way twice, so it replaces the
                        // stored one.
                        OPToast.makeText(getActivity(), R.string.change_password_toast, Toast.LENGTH_SHORT).show();
                        SharePreferenceUtil.setSafeBoxPassword(getActivity(), inputPassword);
                        gotoBrowse();
                    }
                }
                break;
            default:
                break;
        }
        // Controller reset is put off 200 ms after every completion. Removing first keeps a single
        // pending reset.
        mHandler.removeCallbacks(mPasswordReset);
        mHandler.postDelayed(mPasswordReset, 200);
        updateView();
    }

    /**
     * The first digit typed after an error (count 1) cancels the pending 5-second reset and goes
     * straight back to the entry step, so the new attempt is judged under the right step. Modify
     * step Two returns to One (old password) and step Five returns to Three (new password).
     */
    private void changeValue(int count) {
        switch (mCurrentMode) {
            case Init:
                if (count == 1 && mCurrentStep == StepState.Three) {
                    mHandler.removeCallbacks(mResetRunnable);
                    mCurrentStep = StepState.One;
                }
                break;
            case Confirm:
                if (count == 1 && mCurrentStep == StepState.Two) {
                    mHandler.removeCallbacks(mResetRunnable);
                    mCurrentStep = StepState.One;
                }
                break;
            case Modify:
                if (count == 1 && mCurrentStep == StepState.Two) {
                    mHandler.removeCallbacks(mResetRunnable);
                    mCurrentStep = StepState.One;
                }
                if (count == 1 && mCurrentStep == StepState.Five) {
                    mHandler.removeCallbacks(mResetRunnable);
                    mCurrentStep = StepState.Three;
                }
                break;
        }
        updateView();
    }

    /**
     * If the safe box database file is gone, the stored password is cleared first. With no
     * password left, the mode becomes Init and the user must set one.
     */
    private void parseSafeMode() {
        File safe = new File(MediaStorageUtil.SAFE_DIR + "safebox.db");
        if (!safe.exists()) {
            SharePreferenceUtil.clearSafeOldPassword(getActivity());
        }
        if (!SharePreferenceUtil.hasSafeBoxPassword(getActivity())) {
            mCurrentMode = PasswordMode.Init;
        } else if (mCurrentMode == PasswordMode.None) {
            mCurrentMode = PasswordMode.Confirm;
        }
    }

    /**
     * Sets the activity title through mMyListener, when one is set, and the header text for the
     * current mode and step. In error step Two it can instead start the lockout.
     */
    private void updateView() {

        switch (mCurrentMode) {
            case Init:
                if (mMyListener != null) {
                    mMyListener.onTitleRes(R.string.set_password_title);
                }
                if (mCurrentStep == StepState.One) {
                    mHeader.setText(R.string.set_password_one);
                } else if (mCurrentStep == StepState.Two) {
                    mHeader.setText(R.string.set_password_two);
                } else if (mCurrentStep == StepState.Three) {
                    mHeader.setText(R.string.set_password_three);
                }
                break;
            case Confirm:
                if (mMyListener != null) {
                    mMyListener.onTitleRes(R.string.confirm_password_title);
                }
                if (mCurrentStep == StepState.One) {
                    mHeader.setText(R.string.confirm_password_one);
                } else if (mCurrentStep == StepState.Two) {
                    // Locks only at exactly 5 errors or at 10 and above; counts 6 to 9 show the
                    // plain error text. The pending reset is removed so the step stays Two for the
                    // whole countdown; after it, the first new digit returns the step to One
                    // through changeValue.
                    if (mErrorCount == 5 || mErrorCount >= 10) {
                        mSecond = 30;
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.removeCallbacks(mUpdateRunnable);
                        mHandler.post(mUpdateRunnable);
                        for (OPNumPadKey n : mNumberKeys) {
                            n.setupState(false);
                        }
                    } else {
                        mHeader.setText(R.string.confirm_password_two);
                    }
                }
                break;
            case Modify:
                if (mMyListener != null) {
                    mMyListener.onTitleRes(R.string.modify_password_title);
                }
                if (mCurrentStep == StepState.One) {
                    mHeader.setText(R.string.modify_password_one);
                } else if (mCurrentStep == StepState.Two) {
                    if (mErrorCount == 5 || mErrorCount >= 10) {
                        mSecond = 30;
                        mHandler.removeCallbacks(mResetRunnable);
                        mHandler.removeCallbacks(mUpdateRunnable);
                        mHandler.post(mUpdateRunnable);
                        for (OPNumPadKey n : mNumberKeys) {
                            n.setupState(false);
                        }
                    } else {
                        mHeader.setText(R.string.confirm_password_two);
                    }
                } else if (mCurrentStep == StepState.Three) {
                    mHeader.setText(R.string.modify_password_three);
                } else if (mCurrentStep == StepState.Four) {
                    mHeader.setText(R.string.modify_password_four);
                } else if (mCurrentStep == StepState.Five) {
                    mHeader.setText(R.string.modify_password_five);
                }
                break;
        }
    }

    private void initViews(View parent) {
        mHeader = (TextView) parent.findViewById(R.id.header_text);
        mFingerIcon = (ImageView) parent.findViewById(R.id.finger_print);
        DotsContainer dotsContainer = (DotsContainer) parent.findViewById(R.id.password_editor);
        dotsContainer.setPasswordController(mPasswordController);
        // Keys are listed in digit order 0 to 9; each one feeds mPasswordController directly, and
        // the delete key removes the last digit.
        mNumberKeys = new OPNumPadKey[]{
                (OPNumPadKey) parent.findViewById(R.id.key0),
                (OPNumPadKey) parent.findViewById(R.id.key1),
                (OPNumPadKey) parent.findViewById(R.id.key2),
                (OPNumPadKey) parent.findViewById(R.id.key3),
                (OPNumPadKey) parent.findViewById(R.id.key4),
                (OPNumPadKey) parent.findViewById(R.id.key5),
                (OPNumPadKey) parent.findViewById(R.id.key6),
                (OPNumPadKey) parent.findViewById(R.id.key7),
                (OPNumPadKey) parent.findViewById(R.id.key8),
                (OPNumPadKey) parent.findViewById(R.id.key9)
        };
        for (OPNumPadKey k : mNumberKeys) {
            k.setPasswordController(mPasswordController);
        }
        parent.findViewById(R.id.key_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordController.deleteKey();
            }
        });
    }

    /**
     * Starts an authentication session only when shouldShowFinger allows it. The icon is refreshed
     * either way, so it shows only while a session is live.
     */
    private void startListening() {
        if (shouldShowFinger()) {
            mCancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mFingerprintManager.authenticate(null, mCancellationSignal, 0, new MyFingerListener(), null);
        }
        updateFingerView();
    }

    /**
     * Does nothing without a callback. Otherwise it clears and persists the error count and mark
     * time, stops any countdown, enables the keys, and puts the fragment back into Confirm step
     * One, so the next showing asks for the password before the browse callback runs.
     */
    private void gotoBrowse() {
        if (mMyListener != null) {
            mErrorCount = 0;
            mMarkTime = 0;
            SharePreferenceUtil.setPasswordMarkCount(getContext(), mErrorCount);
            SharePreferenceUtil.setLastMarkTime(getContext(), mMarkTime);
            mHandler.removeCallbacks(mUpdateRunnable);
            for (OPNumPadKey n : mNumberKeys) {
                n.setupState(true);
            }
            mCurrentStep = StepState.One;
            mCurrentMode = PasswordMode.Confirm;
            mMyListener.onGoBrowse();
        }
    }

    /**
     * A session counts as live while its signal exists and has not been cancelled.
     */
    private boolean isListening() {
        return mCancellationSignal != null && !mCancellationSignal.isCanceled();
    }

    private void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
        updateFingerView();
    }

    /**
     * Drops the signal without cancelling it, so isListening reports false and a later
     * registerFingerprint can start a new session.
     */
    public void screenOff() {
        mCancellationSignal = null;
    }

    private void updateFingerView() {
        mFingerIcon.setVisibility(isListening() ? View.VISIBLE : View.INVISIBLE);
    }

    private class MyFingerListener extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            switch (mCurrentMode) {
                case Confirm:
                    gotoBrowse();
                    break;
                case Modify:
                    mCurrentStep = StepState.Three;
                    stopListening();
                    break;
            }
            mHandler.removeCallbacks(mPasswordReset);
            mHandler.postDelayed(mPasswordReset, 200);
            updateView();
        }

        @Override
        public void onAuthenticationFailed() {
            if (mHeader != null)
                mHeader.setText(R.string.identify_error);
        }
    }

    /**
     * Needs the fingerprint permission, at least one enrolled fingerprint, no session already
     * running, and the system UI not being the package the fingerprint service is currently
     * authenticating for.
     */
    private boolean shouldShowFinger() {
        return ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED
                && !"com.android.systemui".equals(getAuthenticatedPackage())
                && !isListening() && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * A null or empty package name from the framework lookup becomes an empty string, so the
     * comparison in shouldShowFinger always has a value.
     */
    private String getAuthenticatedPackage() {
        IBinder mFingerImplBinder = FrameworksUtil.getIBinder("fingerprint");
        String packageName = FrameworksUtil.getAuthenticatedPackage(mFingerImplBinder);
        if (TextUtils.isEmpty(packageName)) {
            packageName = "";
        }
        return packageName;
    }

    /**
     * needChange selects the Modify flow; otherwise the mode stays as it is, so parseSafeMode can
     * still pick Init or Confirm. The step always restarts at One.
     */
    public void setInit(SafePasswordActivity.PasswordCallback myListener, boolean needChange) {
        mMyListener = myListener;
        if (needChange) {
            mCurrentMode = PasswordMode.Modify;
        }
        mCurrentStep = StepState.One;
        updateView();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mPasswordReset);
        mHandler.removeCallbacks(mResetRunnable);
        mHandler.removeCallbacks(mUpdateRunnable);
        super.onDestroyView();
    }

    private static class MyPasswordListener extends PasswordController.PasswordListenerBase<PasswordFragment> {

        public MyPasswordListener(PasswordFragment owner) {
            super(owner);
        }

        @Override
        public void onValueChange(int count) {
            // A value of 6 is treated as a full password, so doComplete runs right after
            // changeValue has handled the same digit.
            if (isActive()) {
                getOwner().changeValue(count);
            }
            if (isActive() && count == 6) {
                getOwner().doComplete();
            }
        }
    }
}
