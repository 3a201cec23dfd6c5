/*
 * Lets the user choose how to open a file of unknown type, then launches a view intent for it.
 * showUnknownFileDialog keeps the context and lists audio, video, photo and document. A pick goes
 * through openWithType to openFile, which builds the shared intent and reports the choice. Video
 * picks start 150 ms later through OpenHandler, which calls launchOpen and then startOpenActivity;
 * the other picks start at once.
 */
package com.velvatra.fileoperate.open;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.common.MyApplication;
import com.velvatra.common.StringRes;
import com.velvatra.common.helper.uiconfig.UIConfigMonitor;
import com.velvatra.common.utils.CommonUtils;
import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.StatisticsUtils;
import com.velvatra.common.utils.StaticHandler;
import com.velvatra.common.utils.ToastUtils;

import dialog.AlertDialogBuilder;
import res.StyleRes;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class UnknownFileOpener {

    /**
     * Rebuilt by each openFile call and read by startOpenActivity, possibly after the handler
     * delay, so a second pick within 150 ms makes the pending message start the newer intent.
     */
    public Intent intent;

    /**
     * Set only by showUnknownFileDialog; onDialogDismiss casts it to Activity.
     */
    public Context context;

    /**
     * Created with this opener as its target, so the delayed message runs launchOpen on the same
     * instance.
     */
    public OpenHandler handler = new OpenHandler(this);

    public static class OpenHandler extends StaticHandler {
        public OpenHandler(UnknownFileOpener opener) {
            super(opener);
        }

        @Override
        public void onMessage(Message message, Object target) {
            this.handleOpenMessage(message, (UnknownFileOpener) target);
        }

        /**
         * A null opener drops the message without starting anything.
         */
        public void handleOpenMessage(Message message, UnknownFileOpener opener) {
            if (opener != null) {
                UnknownFileOpener.launchOpen(opener);
            }

        }
    }

    public AlertDialog showUnknownFileDialog(Context context, OpenCallback.Params request) {
        FileManagerLog.debugWithTag("UnknownFilesDialog", "showUnknownFileDialog " + request);
        // FilenameUtils returns the text after the last dot, or an empty string when there is
        // none; it is used only for statistics.
        String extension = FilenameUtils.getExtension(request.getPath());
        this.context = context;
        AlertDialogBuilder builder = new AlertDialogBuilder(context, StyleRes.COUIAlertDialog_BottomAssignment);
        builder.setWindowGravity(builder.getWindowGravity(context)).setWindowAnimStyle(builder.getWindowAnimStyle(context));
        builder.setTitle(StringRes.string_please_select_the_file_type).setNegativeButton(StringRes.alert_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnknownFileOpener.this.reportFileTypeOption(extension, "cancel");
            }
        });
        builder.setCancelable(true);
        // The order and count of these items decide which mime type each pick gets in openFile.
        builder.setItems(new CharSequence[]{context.getString(StringRes.string_audio), context.getString(StringRes.string_videos), context.getString(StringRes.string_photos), context.getString(StringRes.string_documents)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                UnknownFileOpener.openWithType(UnknownFileOpener.this, request, which, extension);
            }
        });
        builder.setOnDismissListener(dialog -> onDialogDismiss(request, dialog));
        return builder.show();
    }

    public final void onDialogDismiss(OpenCallback.Params request, DialogInterface dialog) {
        // In dialog mode any dismissal (pick, cancel or back) finishes the host, so context must
        // then be an Activity or the cast throws ClassCastException.
        if (request.getDialogMode()) {
            ((Activity)this.context).finish();
        }

    }

    public static void launchOpen(UnknownFileOpener opener) {
        opener.startOpenActivity();
    }

    public final void startOpenActivity() {
        // Without a shown dialog there is no context, and the launch is skipped silently.
        if (this.context != null) {
            try {
                this.context.startActivity(this.intent);
            } catch (Exception e) {
                ToastUtils.show(StringRes.no_support_open);
            }
        }

    }

    public static void openWithType(UnknownFileOpener opener, OpenCallback.Params request, int which, String extension) {
        opener.openFile(request, which, extension);
    }

    public final void openFile(OpenCallback.Params request, int which, String extension) {
        this.intent = new Intent();
        String mimeType;
        // index follows the order of the items in the dialog
        switch(which) {
        case 0:
            mimeType = "audio/*";
            break;
        case 1:
            mimeType = "video/*";
            break;
        case 2:
            mimeType = "image/*";
            break;
        // Index 3, the documents item, and any other value open as text/plain.
        default:
            mimeType = "text/plain";
        }

        if (CommonUtils.isApiAbove27()) {
            // Grants the receiving app read and write access to the URI.
            this.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        this.intent.putExtra("oppo_filemanager_openflag", request.getOpenByOtherWay());
        this.intent.setAction("android.intent.action.VIEW");
        this.intent.setDataAndType(request.getUri(), mimeType);
        if (UIConfigMonitor.isZoomWindowActive()) {
            ToastUtils.showInfo(StringRes.toast_opened_without_window_mode);
        }

        // Reported before launching, so the event is sent even when the start fails later.
        this.reportFileTypeOption(extension, mimeType);
        // video is started after a short delay through the handler
        switch(which) {
        case 1:
            // The handler ignores the message's what value of 0; any message it receives triggers
            // a launch.
            this.handler.sendEmptyMessageDelayed(0, 150L);
            break;
        default:
            this.startOpenActivity();
        }

    }

    /**
     * Logs the extension together with the chosen mime type or "cancel", then sends both as
     * parameters of a fixed click event.
     */
    public void reportFileTypeOption(String extension, String fileType) {
        Map params = new HashMap();
        params.put("file_extension", extension);
        params.put("file_type", fileType);
        FileManagerLog.debugWithTag("UnknownFilesDialog", "统计 " + params);
        StatisticsUtils.statisticsEventWithEventId(MyApplication.getContext(), "2001611", "click_file_type_option", params);
    }
}
