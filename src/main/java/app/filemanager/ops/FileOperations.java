/*
 * Declares the file actions a file-list screen can request: cutting, pasting, sharing and moving
 * selected items, collecting and filtering their paths, building an open intent and creating an
 * action callback. Each helper in the nested DefaultImpls class takes a bit mask. For the flagged
 * argument it passes a fixed default to the interface method instead of the value it was given. A
 * non-null handler makes either helper throw before anything is forwarded.
 */
package app.filemanager.ops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import app.filelist.SelectionViewModel;

import app.filelist2.FileActionCallback;

import com.velvatra.common.dragselection.action.DragPayload;

import java.util.ArrayList;
import java.util.List;

public interface FileOperations {
    void cutMediaFile(Activity activityOpen, DragPayload mDragPayload, String clickPath,
                      int position,
                      boolean mOirFileCursorOk, boolean isDecrypt);

    void pasteFile(Activity activityOpen,DragPayload mDragPayload, String sPath1);

    void shareFile(Activity activityOpen, DragPayload mDragPayload, String clickPath);
    ArrayList collectSelectedPaths(Activity activityOpen, DragPayload mDragPayload, boolean b);

    FileActionCallback createNormalFileOperate(
            Lifecycle lifecycle,
            int requestCode,
            SelectionViewModel viewModel,
            Integer placeHolderResId
    );

    ArrayList filterValidFiles(List fileList);
    void moveFiles(Activity activityOpen, long mSendSelectItemId, ArrayList item);
    Intent createOpenIntent(Context context, int type, Uri localFileUri, String filePath);

    // 处理带默认参数的调用，mask中对应位被置位时使用默认值
    abstract class DefaultImpls {
        /**
         * Bit value 8 of mask stands for placeHolderResId. With mask 8 the call forwards null, and
         * with mask 0 it forwards the given value.
         */
        public static FileActionCallback createNormalFileOperate$default(FileOperations operations,
                Lifecycle lifecycle, int requestCode, SelectionViewModel viewModel,
                Integer placeHolderResId, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createNormalFileOperate");
            }
            return operations.createNormalFileOperate(lifecycle, requestCode, viewModel,
                    (mask & 8) != 0 ? null : placeHolderResId);
        }

        /**
         * Only isDecrypt has a default here. Mask 0x20 forces false, so mask 0x20 with isDecrypt
         * true still calls cutMediaFile with false, while every other argument passes through
         * unchanged.
         */
        public static void cutMediaFile$default(FileOperations operations, Activity activityOpen,
                DragPayload mDragPayload, String clickPath, int position, boolean mOirFileCursorOk,
                boolean isDecrypt, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cutMediaFile");
            }
            operations.cutMediaFile(activityOpen, mDragPayload, clickPath, position, mOirFileCursorOk,
                    (mask & 0x20) != 0 ? false : isDecrypt);
        }
    }
}
