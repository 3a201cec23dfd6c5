package com.ixlalor.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.ixlalor.filemanager.setting.AcceptTermsDialogFragment;
import com.ixlalor.filemanager.setting.SharePreferenceUtil;

/**
 * Runs what needs the terms of service accepted (sharing), asking for them first when they were
 * not accepted yet; and keeps a search on screen long enough to be seen.
 */
public class TermsGuard {

    private static final long MIN_SEARCH_MILLIS = 500L;

    private static final String TERMS_DIALOG_TAG = "accept_terms_of_service";

    public static void runWithTermsCheck(Context context, Runnable action) {
        if (SharePreferenceUtil.isAcceptTermsOfService(context)) {
            action.run();
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }
        AcceptTermsDialogFragment dialog = new AcceptTermsDialogFragment();
        dialog.setListener(action::run);
        dialog.show(((Activity) context).getFragmentManager(), TERMS_DIALOG_TAG);
    }

    /** Sleeps until at least MIN_SEARCH_MILLIS have passed since start. */
    public static void waitMinimumDelay(long start) {
        long left = MIN_SEARCH_MILLIS - (System.currentTimeMillis() - start);
        if (left > 0) {
            SystemClock.sleep(left);
        }
    }
}
