/*
 * Shows a full-screen popup that listens for a fingerprint and reports a match to a listener. The
 * constructor builds the window and starts authentication at once, so the sensor is already
 * listening before show() displays the window and stores the listener. Every authentication
 * callback writes to one message view and re-posts a shared runnable that clears it one second
 * later. On a match the popup waits one second, dismisses itself and then calls the listener. The
 * back button, dismiss() and the window's own dismiss listener all cancel the current signal.
 * isFingerprintAvailable is a static check callers can run before building the popup.
 */
package com.ixlalor.filemanager.safebox;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.HiddenApiCompat;

public class FingerprintPopup {
    private PopupWindow popupWindow;
    private TextView messageView;
    private CancellationSignal cancelSignal;
    private FingerprintManager fingerprintManager;
    private AuthSuccessListener callback;
    private Button backButton;
    /**
     * One shared instance, so each callback removes and re-posts it, and only the most recent
     * message gets its full second on screen.
     */
    private Runnable clearMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (messageView != null) {
                messageView.setText("");
            }
        }
    };

    /**
     * initView must run first because the authentication callbacks write into messageView, which
     * initView creates.
     */
    protected FingerprintPopup(Context context) {
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        initView(context);
        startListening(context);
    }

    private void initView(Context context) {
        View fingerView = LayoutInflater.from(context).inflate(R.layout.finger_window, null);
        backButton = fingerView.findViewById(R.id.back_button);
        messageView = fingerView.findViewById(R.id.finger_message);
        // Only for models whose name starts with IN, the message gets a different bottom margin;
        // the cast expects the message view to sit in a RelativeLayout.
        if (isInIndiaModel()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
            layoutParams.bottomMargin = context.getResources().getDimensionPixelOffset
                    (R.dimen.finger_popup_text_margin_bottom_in);
        }

        // Nulling popupWindow turns later dismiss() and isShowing() calls into no-ops;
        // cancelListening runs again from the dismiss listener, but the signal is already null by
        // then.
        backButton.setOnClickListener((v) -> {
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            cancelListening();
        });

        fingerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       // hide navigation bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Focusable, full-screen and not clipped, so the window can extend past the screen bounds
        // and cover the area of the hidden bars.
        popupWindow = new PopupWindow(fingerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setClippingEnabled(false);
        // Every dismissal passes through here, so the sensor stops even when code other than the
        // back button closes the window.
        popupWindow.setOnDismissListener(() -> {
            cancelListening();
        });
    }

    /**
     * Any failed check returns false, in this order: the two stored preferences, the fingerprint
     * permission, the system UI package owning the fingerprint service, and finally a missing
     * manager or no enrolled fingerprint.
     */
    protected static boolean isFingerprintAvailable(Context context) {
        if (SharePreferenceUtil.isShowHiddenFinger(context)) {
            return false;
        }
        if (SharePreferenceUtil.isSafeBoxFingerDialog(context)) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if ("com.android.systemui".equals(getServiceOwner())) {
            return false;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * A null or empty owner becomes "", so callers always receive a non-null string.
     */
    private static String getServiceOwner() {
        String serviceOwner = HiddenApiCompat.getAuthenticatedPackage(HiddenApiCompat.getSystemService("fingerprint"));
        if (TextUtils.isEmpty(serviceOwner)) {
            serviceOwner = "";
        }
        return serviceOwner;
    }

    private boolean isInIndiaModel() {
        String modelName = Build.MODEL;
        return modelName.startsWith("IN");
    }

    /**
     * Can be called repeatedly: after the first call both the window and the signal are null and
     * nothing more happens.
     */
    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        cancelListening();
    }

    public void startListening(final Context context) {
        // A fresh signal is stored even when permission is missing, so cancelListening always has
        // the newest one. A null crypto object, flags 0 and a null handler request a plain match
        // with callbacks on the main looper.
        cancelSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.d("FingerPopupWindow", "errorCode=" + errorCode + "...errString=" + errString);
                // Only error code 9 writes its text, but every error re-arms the clear timer.
                if (errorCode == 9) {
                    if (messageView != null) {
                        messageView.setText(errString);
                    }
                }
                messageView.removeCallbacks(clearMessageRunnable);
                messageView.postDelayed(clearMessageRunnable, 1000L);
            }

            @Override
            public void onAuthenticationFailed() {
                if (messageView != null) {
                    messageView.setText(R.string.identify_error);
                }
                messageView.removeCallbacks(clearMessageRunnable);
                messageView.postDelayed(clearMessageRunnable, 1000L);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                Log.d("FingerPopupWindow", "helpCode=" + helpCode + "...helpString=" + helpString);
                if (messageView != null) {
                    messageView.setText(helpString);
                }
                messageView.removeCallbacks(clearMessageRunnable);
                messageView.postDelayed(clearMessageRunnable, 1000L);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The success text stays for one second; dismiss runs before the listener, so the
                // sensor is cancelled and the window closed before the listener acts.
                messageView.setText(R.string.identify_success);
                messageView.postDelayed(() -> {
                    dismiss();
                    if (callback != null) {
                        callback.onAuthenticated();
                    }
                }, 1000L);
            }
        }, null);
    }

    /**
     * If the window was dismissed, popupWindow is null and nothing is shown, but the listener is
     * still stored.
     */
    public void show(View root, AuthSuccessListener listener) {
        callback = listener;
        if (popupWindow != null) {
            popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    /**
     * Nulling the signal makes repeated calls cancel only once; startListening creates a new
     * signal.
     */
    public void cancelListening() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    public interface AuthSuccessListener {
        void onAuthenticated();
    }
}
