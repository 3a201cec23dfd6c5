/*
 * Shows the dialogs that ask for, and confirm refusal of, two stored permission flags kept in
 * SmartPreferences. The request dialog marks both flags as shown when it is dismissed and may post
 * a Marker event. The refuse dialog reports the user's choice through PermissionCallback.
 * isPermissionMissing lets callers decide whether the request still needs showing.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.event.Marker;
import com.ixlalor.filemanager.R;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.smart.ui.activity.PrivacyStatementActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * 根据配置显示权限询问的对话框
 */
public final class PermissionDialogs {

    /**
     * Posts the Marker on dismiss even when nothing was allowed.
     */
    public static void showRequestDialogNotifying(Context context) {
        showRequestDialog(context, true);
    }

    /**
     * Posts the Marker on dismiss only if at least one flag was allowed.
     */
    public static void showRequestDialogQuietly(Context context) {
        showRequestDialog(context, false);
    }

    /**
     * show the dialog required for smart card's permission.
     * @param context current context
     * @param notify whether to post the dismiss event even when no permission is allowed.
     */
    public static void showRequestDialog(Context context, boolean notify) {
        // The message is three strings: the first followed by a blank line, the second on the next
        // line, then the third.
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        StringBuilder message = new StringBuilder();
        message.append(context.getString(R.string.smart_permission_request_message_1)).append("\n\n");
        message.append(context.getString(R.string.smart_permission_request_message_2)).append("\n");
        message.append(context.getString(R.string.smart_permission_request_message_3));

        View customDialogLayout = LayoutInflater.from(context).inflate(R.layout.smart_request_permission_dialog_view, null);
        TextView title = customDialogLayout.findViewById(android.support.coreui.R.id.title);
        TextView messageView = customDialogLayout.findViewById(R.id.message);
        TextView openPrivacy = customDialogLayout.findViewById(R.id.open_privacy_statement);
        title.setText(R.string.smart_permission_request_title);
        messageView.setText(message.toString());
        // The underline and anti-aliasing make the privacy text look like a link; tapping it opens
        // the statement activity.
        openPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        openPrivacy.getPaint().setAntiAlias(true);
        openPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyStatement(context);
            }
        });

        builder.setView(customDialogLayout);
        // Allowing sets both flags, then passes the stored network flag to the library's
        // auto-connection switch.
        builder.setPositiveButton(context.getString(R.string.smart_permission_always_allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmartPreferences.setFlag(context, SmartPreferences.ALLOW_GET_APP_LIST, true);
                SmartPreferences.setFlag(context, SmartPreferences.ALLOW_ACCESS_NETWORK, true);
                CallTMSUtils.setAutoConnectionSwitch(SmartPreferences.isPermissionAllowed(context, SmartPreferences.ALLOW_ACCESS_NETWORK));
            }
        });
        // Refusing has no listener: it just dismisses, leaving both flags as they were.
        builder.setNegativeButton(context.getString(R.string.smart_permission_refuse), null);
        // Both flags are marked shown whichever button was pressed, so after one dismissal
        // isPermissionMissing returns false.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SmartPreferences.setPermissionShown(context, SmartPreferences.ALLOW_GET_APP_LIST, true);
                SmartPreferences.setPermissionShown(context, SmartPreferences.ALLOW_ACCESS_NETWORK, true);
                // When notify is false, the Marker is posted only if either flag reads allowed.
                if (notify || SmartPreferences.isPermissionAllowed(context, SmartPreferences.ALLOW_GET_APP_LIST)
                        || SmartPreferences.isPermissionAllowed(context, SmartPreferences.ALLOW_ACCESS_NETWORK)) {
                    EventBus.getDefault().post(new Marker());
                }
            }
        });
        // Not cancelable, so back and outside taps do not dismiss it and one of the two buttons
        // must be pressed.
        builder.setCancelable(false);
        builder.createAndShow();
    }

    /**
     * A null context is ignored.
     */
    public static void openPrivacyStatement(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, PrivacyStatementActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * True when either key is neither allowed nor marked shown; e.g. network allowed but app list
     * never shown and not allowed gives true.
     */
    public static boolean isPermissionMissing(Context context) {
        if (isPermissionDenied(context, SmartPreferences.ALLOW_ACCESS_NETWORK) || isPermissionDenied(context, SmartPreferences.ALLOW_GET_APP_LIST)) {
            return true;
        }
        return false;
    }

    /**
     * True only while the key is not allowed and has not been shown, so a shown but refused key
     * returns false.
     */
    public static boolean isPermissionDenied(Context context, String preference) {
        return (!SmartPreferences.isPermissionAllowed(context, preference)) && (!SmartPreferences.hasShownPermission(context, preference));
    }

    /**
     * The button labeled by smart_permission_confirm_refuse_close reports true and the one labeled
     * by smart_permission_confirm_refuse_cancel reports false; a null callback just lets the
     * dialog close.
     */
    public static void showRefuseDialog(Context context, final PermissionCallback callback) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.smart_permission_confirm_refuse_message);
        builder.setNegativeButton(R.string.smart_permission_confirm_refuse_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        builder.setPositiveButton(R.string.smart_permission_confirm_refuse_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
        builder.setCancelable(false);
        builder.createAndShow();
    }

    /**
     * agreed is the true or false passed by the refuse dialog's buttons.
     */
    public interface PermissionCallback {
        public void onResult(boolean agreed);
    }
}
