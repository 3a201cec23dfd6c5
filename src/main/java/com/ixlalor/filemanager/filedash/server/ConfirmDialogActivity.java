/*
 * Shows a dialog that cannot be cancelled, asking whether to accept a client request named by the
 * dialog_title extra, and answers by posting a ConnectionState on the default EventBus. The
 * message counts down once a second from 13. If no button is pressed before the count passes zero,
 * the dialog is dismissed and connected false is posted. Any dismissal clears the application's
 * ready flag, which onCreate set, and finishes the activity 200 ms later.
 */
package com.ixlalor.filemanager.filedash.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.base.BaseFragmentActivity;
import com.ixlalor.filemanager.theme.ThemeManager;
import com.ixlalor.lib.app.ThemedAlertDialog;

import org.greenrobot.eventbus.EventBus;

public class ConfirmDialogActivity extends BaseFragmentActivity {

	private String dialogTitle;
	private ThemedAlertDialog dialog = null;

	/**
	 * Seconds left; reset to 13 each time the dialog is shown and again after the countdown runs
	 * out.
	 */
	private int countdown = 13;
	private Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			String message = getResources().getQuantityString(R.plurals.client_request_message,
					countdown, countdown);
			if (dialog != null && dialog.isShowing()) {
				dialog.setMessage(message);
			}
			// The message shows 13 down to 0, fourteen ticks; after 0 is shown the count drops to
			// -1 and the else branch runs about 13 seconds after the first tick.
			countdown--;
			if (countdown >= 0) {
				// Removing first keeps only one tick queued.
				handler.removeCallbacks(countdownTask);
				handler.postDelayed(countdownTask, 1000);
			} else {
				countdown = 13;
				if (dialog != null) {
					dialog.dismiss();
				}
				ConnectionState connectionState = new ConnectionState();
				connectionState.connected = false;
				EventBus.getDefault().post(connectionState);
			}
		}
	};

	/**
	 * Back is ignored, so the activity stays until the dialog is answered or times out.
	 */
	@Override
	public void onBackPressed() {

	}

	private void showDialog() {
		ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(this,
				ThemeManager.getThemeRes());

		dialogBuilder.setMessageText(String.format(getString(R.string.client_request_title), dialogTitle));
		dialogBuilder.setTitleText("");

		// The negative button carries the accept label and posts connected true; the positive
		// button carries the refuse label and posts false.
		dialogBuilder.setNegativeButton(R.string.client_request_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ConnectionState connectionState = new ConnectionState();
				connectionState.connected = true;
				EventBus.getDefault().post(connectionState);
			}
		});

		dialogBuilder.setPositiveButton(R.string.client_request_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ConnectionState connectionState = new ConnectionState();
				connectionState.connected = false;
				EventBus.getDefault().post(connectionState);
			}
		});

		dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Reached on every dismissal, whether from a button or from the countdown; the
				// ready flag is cleared and the activity finishes 200 ms later.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						FilemanagerApplication.getInstance().setReady(false);
						finish();
					}
				}, 200);
			}
		});

		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first back press sent to the dialog; setCancelable(false) below
				// also stops back presses and outside taps from cancelling it.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		dialogBuilder.setCancelable(false);
		dialog = dialogBuilder.create();

		dialog.show();

		countdown = 13;
		handler.removeCallbacks(countdownTask);
		handler.post(countdownTask);

	}

	private void readIntent(Intent intent) {
		dialogTitle = intent.getStringExtra("dialog_title");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FilemanagerApplication.getInstance().setReady(true);
		if (getIntent() != null) {
			readIntent(getIntent());
		}
		showDialog();

	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Stops the countdown so that no tick runs, and no late refusal is posted, after the
		// activity is destroyed.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}

}
