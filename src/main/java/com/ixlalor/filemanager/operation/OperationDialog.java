/*
 * Builds the file manager's modal dialogs on ThemedAlertDialog: name entry for new folders, new
 * files and renames, a details sheet, delete and unzip confirmations, password entry, and sort and
 * type pickers. Each show method inflates or configures a view, wires button and back-key
 * handlers, shows the dialog and reports the outcome through a small listener interface. The three
 * name dialogs share one validation order: empty names, forbidden characters on API 25 and later,
 * and names FileUtil.isValidName rejects each raise a toast, clear the dialog's mShowing flag by
 * reflection and skip dismiss. Accepted names restore the flag, hide the keyboard, dismiss and
 * call the listener. A shared text watcher caps typed names at FILE_NAME_LIMIT, and the details
 * dialog sums sizes on a background task that both closing paths cancel.
 */
package com.ixlalor.filemanager.operation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.utils.FileSortMode;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.LocalUtil;
import com.ixlalor.filemanager.util.KeyboardUtil;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class OperationDialog {

    /**
     * Character cap on the name part a user may type; MyTextWatch trims longer input back to it,
     * and the preset selections in the new-file and rename dialogs never extend past it.
     */
    public static final int FILE_NAME_LIMIT = 80;

    /**
     * Asks for a folder name under path and passes it to listener.onClickOK with a null type;
     * nothing is created here, so the listener does the actual work.
     */
    public static void showNewFolder(final Context context,
                                     final OPPath path, final NewDialogListener listener) {
        final View view = LayoutInflater.from(context).
                inflate(R.layout.la_common_editor_dialog, null);
        final EditText nameEditor = (EditText) view.findViewById(R.id.file_name_editor);

        final String title = FileUtil.getFolderName(context, "");
        // An empty path gives no suggested name, so the editor starts empty and the selection step
        // below is skipped.
        final String name = TextUtils.isEmpty(path.mPath) ? null : FileUtil.getValidFolderName(context, path.mPath);
        // This flag is true exactly when path.mPath is empty, and in that case the isValidName
        // check is bypassed.
        final boolean isGoogleDoc = TextUtils.isEmpty(path.mPath);
        KeyboardUtil.showKeyboard(nameEditor);
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(context)
                .setTitleText(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String nameStr = nameEditor.getText().toString();
                        if (TextUtils.isEmpty(nameStr)) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && hasUnAcceptChar(nameStr)) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.unaccept_chars_toast, Toast.LENGTH_SHORT).show();
                        } else if (!isGoogleDoc) {
                            if (FileUtil.isValidName(path.mPath, nameStr)) {
                                // The flag is set back to true before dismiss because an earlier
                                // rejected attempt in the same dialog may have cleared it.
                                OperationDialog.openDismiss(dialog);
                                KeyboardUtil.hideKeyboard(view);
                                dialog.dismiss();
                                listener.onClickOK(path, nameStr, null);
                            } else {
                                OperationDialog.closeDismiss(dialog);
                                OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // No-path branch: any non-empty name that passed the character check
                            // is accepted without consulting FileUtil.
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                            listener.onClickOK(path, nameStr, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OperationDialog.openDismiss(dialog);
                        KeyboardUtil.hideKeyboard(view);
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the dialog the same way as Cancel; returning false still
                        // lets the default key handling run.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                        }
                        return false;

                    }
                })
                .create();

        dialog.show();

        // The preset text is set before the watcher is attached, so a suggested name longer than
        // FILE_NAME_LIMIT is not trimmed and raises no toast.
        nameEditor.setText(name);
        if (name != null) {
            // Selects the whole suggested name so that typing replaces it.
            nameEditor.setSelection(0, name.length());
        }
        nameEditor.requestFocus();

        // mIsFile is false, so for folders the whole text counts toward the limit, dots included.
        nameEditor.addTextChangedListener(new MyTextWatch(context, nameEditor, false));

    }

    /**
     * Asks for a new file name under path, starting from fileName, and forwards the caller's type
     * unchanged to listener.onClickOK; the result of getValidFolderName below is not used.
     */
    public static void showNewFile(final Context context, final OPPath path, final String fileName, final String type, final NewDialogListener listener) {
        final View view = LayoutInflater.from(context).
                inflate(R.layout.la_common_editor_dialog, null);
        final EditText nameEditor = (EditText) view.findViewById(R.id.file_name_editor);
        nameEditor.setText(fileName);

        FileUtil.getValidFolderName(context, path.mPath);
        KeyboardUtil.showKeyboard(nameEditor);
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(context)
                .setTitle(R.string.new_file_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the folder and rename dialogs, this one applies no
                        // forbidden-character check, only emptiness and FileUtil.isValidName.
                        if (TextUtils.isEmpty(nameEditor.getText().toString())) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                        } else if (FileUtil.isValidName(path.mPath, nameEditor.getText().toString())) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                            listener.onClickOK(path, nameEditor.getText().toString(), type);
                        } else {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OperationDialog.openDismiss(dialog);
                        KeyboardUtil.hideKeyboard(view);
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                        }
                        return false;

                    }
                })
                .create();

        dialog.show();
        // The watcher is attached before fileName is set a second time, so an over-long preset is
        // cut to FILE_NAME_LIMIT characters and the length toast appears once.
        nameEditor.addTextChangedListener(new MyTextWatch(context, nameEditor, false));
        nameEditor.setText(fileName);
        // Selection ends at the last dot, or at the end when there is none; for "report.txt"
        // lastIndexOf gives 6, so only "report" is selected and typing keeps ".txt".
        final int startIndex = fileName.lastIndexOf('.') == -1 ? fileName.length() : fileName.lastIndexOf('.');
        // The end is capped at FILE_NAME_LIMIT because the watcher may have shortened the text; an
        // index past the editor's length would be out of range.
        nameEditor.setSelection(0, startIndex > FILE_NAME_LIMIT ? FILE_NAME_LIMIT : startIndex);
        nameEditor.requestFocus();

    }

    /**
     * Sets the mShowing field declared on the dialog's direct superclass to true; if that class
     * has no such field, the exception is printed and nothing changes.
     */
    private static void openDismiss(DialogInterface dialog) {
        Field field;
        try {
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counterpart of openDismiss: it writes false into the same field, and the reject branches
     * call it instead of dismiss.
     */
    private static void closeDismiss(DialogInterface dialog) {
        Field field;
        try {
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Enforces FILE_NAME_LIMIT as the user types by trimming the editor's own text in
     * onTextChanged; in file mode the extension is kept and not counted toward the limit.
     */
    private static class MyTextWatch implements TextWatcher {
        /**
         * Holds the length toast to one showing per over-limit episode; it is reset only when the
         * measured length drops below the limit.
         */
        private boolean showToast = false;
        private final EditText mEditText;
        private final Context mContext;
        /**
         * When true, the text after the last dot, as FileUtil.getExtension reports it, is set
         * aside before measuring and restored after trimming.
         */
        private final boolean mIsFile;

        public MyTextWatch(final Context context, final EditText edit, boolean isfile) {
            super();
            this.mEditText = edit;
            this.mContext = context;
            this.mIsFile = isfile;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The editor's live text is read instead of s, so later steps see exactly what will be
            // trimmed and re-set.
            Editable editable = mEditText.getText();
            final String extension = mIsFile ? FileUtil.getExtension(editable.toString()) : null;
            // With no extension, or when not in file mode, the full text is measured.
            final String fileName = (mIsFile && !TextUtils.isEmpty(extension)) ? FileUtil.getFileNamePre(editable.toString())
                    : editable.toString();
            final int len = fileName.length();
            if (len > FILE_NAME_LIMIT) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String trimmedName = fileName;

                // a name ending with '.' is left unchanged
                if (fileName.charAt(fileName.length() - 1) == '.') {
                    return;
                }

                if (!TextUtils.isEmpty(extension)) {
                    // Example: an 85-character base with extension "txt" becomes its first 80
                    // characters plus ".txt".
                    trimmedName = trimmedName.substring(0, FILE_NAME_LIMIT) + "." + extension;
                } else {
                    trimmedName = trimmedName.substring(0, FILE_NAME_LIMIT);
                }
                // setText calls this watcher again; that pass measures exactly FILE_NAME_LIMIT,
                // matches neither branch and returns, so trimming does not recurse further.
                mEditText.setText(trimmedName);
                editable = mEditText.getText();

                // The cursor cap is the length of the new name part, which keeps the cursor out of
                // the restored extension; with no extension it is the whole text length.
                int fileNameLength = TextUtils.isEmpty(extension) ? (editable.length()) : FileUtil.getFileNamePre(editable.toString()).length();

                // keep the cursor inside the name part
                selEndIndex = selEndIndex > fileNameLength ? fileNameLength : selEndIndex;

                // The selection is placed on the fresh Editable, since setText replaced the one
                // read earlier.
                Selection.setSelection(editable, selEndIndex);
                if (!showToast) {
                    OPToast.makeText(mContext, R.string.input_name_dialog_message_invalid_name_length, Toast.LENGTH_SHORT).show();
                    showToast = true;
                }
            } else if (len < FILE_NAME_LIMIT) {
                showToast = false;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Characters the name dialogs reject on API 25 and later.
     */
    private static final char[] sUnAcceptChars = {'*', '/', '|', '\\', '"', ':', '?', '<', '>'};

    /**
     * Returns true on the first forbidden character found anywhere in nameStr; an empty string
     * returns false.
     */
    private static boolean hasUnAcceptChar(String nameStr) {
        for (char c : sUnAcceptChars) {
            for (char chart : nameStr.toCharArray()) {
                if (chart == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks for a new name for file and passes it to listener.onClickOK; Cancel and the back key
     * call onClickCancel instead.
     */
    public static void showReName(final Context context, final OPFile file,
                                  final RenameDialogListener listener) {
        final View view = LayoutInflater.from(context).
                inflate(R.layout.la_common_editor_dialog, null);
        final EditText nameEditor = (EditText) view.findViewById(R.id.file_name_editor);
        KeyboardUtil.showKeyboard(nameEditor);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context)
                .setTitle(R.string.actions_rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nameStr = nameEditor.getText().toString();
                        // Same check order as the folder dialog: empty, forbidden characters (API
                        // 25 and later), then FileUtil.isValidName against the file's own path.
                        if (TextUtils.isEmpty(nameEditor.getText().toString())) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && hasUnAcceptChar(nameStr)) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.unaccept_chars_toast, Toast.LENGTH_SHORT).show();
                        } else if (FileUtil.isValidName(file.mPath, nameEditor.getText().toString())) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                            listener.onClickOK(file,
                                    nameEditor.getText().toString());
                        } else {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OperationDialog.openDismiss(dialog);
                        KeyboardUtil.hideKeyboard(view);
                        dialog.dismiss();
                        // Unlike the create dialogs, the rename listener hears about cancellation.
                        listener.onClickCancel();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                            listener.onClickCancel();
                        }
                        return false;

                    }

                });
        final ThemedAlertDialog dialog = builder.create();
        // The watcher is attached before the current name is set, so an existing name longer than
        // FILE_NAME_LIMIT is trimmed on open; for non-folders the extension is preserved.
        nameEditor.addTextChangedListener(new MyTextWatch(context, nameEditor, !file.isFolder()));
        dialog.show();
        nameEditor.setText(file.mName);

        // Folders ignore dots, so "my.docs" is selected whole, while for "photo.jpg" the dot is at
        // 5 and only "photo" is selected.
        final int lastDotIndex = (file.isFolder() ? -1 : file.mName.lastIndexOf('.'));
        final int startIndex = lastDotIndex == -1 ? file.mName.length() : file.mName.lastIndexOf('.');
        nameEditor.setSelection(0, startIndex > FILE_NAME_LIMIT ? FILE_NAME_LIMIT : startIndex);
        nameEditor.requestFocus();
    }

    /**
     * Shows details for the selection. One entry gets name, size, duration, modified time and
     * path; more than one gets a count and a total size. Sizes fill in from a LoaderSizeTask.
     */
    public static void showDetailDialog(final Context context,
                                        final ArrayList<OPFile> fsoList) {
        final View view = LayoutInflater.from(context).
                inflate(R.layout.la_common_detail_dialog, null);
        final TextView fileDurationTextLabel =
                (TextView) view.findViewById(R.id.file_detail_file_duration_label);
        final TextView fileTileText = (TextView) view.findViewById(R.id.file_detail_file_tile);
        final TextView fileSizeText = (TextView) view.findViewById(R.id.file_detail_file_size);
        final TextView fileDurationText = (TextView) view.findViewById(R.id.file_detail_file_duration);
        final TextView fileModifyTimeText = (TextView) view.findViewById(R.id.file_detail_file_modify_time);
        final TextView filePathLabel = (TextView) view.findViewById(R.id.file_detail_file_path_label);
        final TextView filePathText = (TextView) view.findViewById(R.id.file_detail_file_path);
        final TextView fileCountText = (TextView) view.findViewById(R.id.file_detail_file_count);
        final TextView fileTotalSizeText = (TextView) view.findViewById(R.id.file_detail_file_total_size);
        final ViewGroup singleView = (ViewGroup) view.findViewById(R.id.single_view);
        final ViewGroup totalView = (ViewGroup) view.findViewById(R.id.total_view);

        LoaderSizeTask loadSize = null;

        // Multiple selection: only the count and the running total are shown; the per-file rows
        // stay hidden.
        if (fsoList.size() > 1) {
            totalView.setVisibility(View.VISIBLE);
            singleView.setVisibility(View.GONE);
            fileCountText.setText("" + fsoList.size());
            loadSize = new LoaderSizeTask(context, fsoList, fileTotalSizeText);
            loadSize.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            totalView.setVisibility(View.GONE);
            singleView.setVisibility(View.VISIBLE);
            // fsoList must hold at least one entry; an empty list reaches this branch and get(0)
            // throws.
            final OPFile fso = fsoList.get(0);
            fileTileText.setText(fso.mName);
            loadSize = new LoaderSizeTask(context, fsoList, fileSizeText);
            loadSize.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The duration row is shown only when mDuration is non-empty, and hidden otherwise.
            if (!TextUtils.isEmpty(fso.mDuration)) {
                String duration = fso.mDuration == null ? (context.getString(R.string.unknown)) : fso.mDuration;
                fileDurationText.setText(duration);
            } else {
                fileDurationTextLabel.setVisibility(View.GONE);
                fileDurationText.setVisibility(View.GONE);
            }
            fileModifyTimeText.setText(DateTimeUtil.formatDetailTime(fso.mModifyTime));
            // Entries with a non-empty mSafePath show no path row, and they also get no
            // open-directory button below.
            if (!TextUtils.isEmpty(fso.mSafePath)) {
                filePathText.setVisibility(View.GONE);
                filePathLabel.setVisibility(View.GONE);
            } else {
                filePathLabel.setVisibility(View.VISIBLE);
                filePathText.setVisibility(View.VISIBLE);
                filePathText.setText(fso.mPath);
            }

        }

        // Copied into a final local so the anonymous listeners below can cancel the task.
        final LoaderSizeTask sizeTask = loadSize;
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(R.string.actions_details);
        builder.setView(view);
        builder.setCancelable(true);
        // The open-directory button exists only for a single entry without mSafePath.
        if ((fsoList.size() == 1) && TextUtils.isEmpty(fsoList.get(0).mSafePath)) {
            builder.setPositiveButton(R.string.open_directory,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The button only acts from these two activities; from any other
                            // context pressing it starts nothing.
                            if (context instanceof ClassificationActivity || context instanceof PictureGoupDeitalActivity) {
                                Intent intent = new Intent(context, HomePageActivity.class);
                                intent.putExtra("type", 2);
                                // HomePageActivity receives type 2 and the parent directory of the
                                // entry; FLAG_ACTIVITY_CLEAR_TOP drops any activities stacked
                                // above an existing HomePageActivity.
                                intent.putExtra("file_path", new File(fsoList.get(0).mPath).getParent());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            }

                        }
                    });
        }
        builder.setNegativeButton(R.string.rename_recent_file_close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both stop calls are needed: cancel(true) interrupts the task and keeps
                // onPostExecute from running, while the signal ends the file loop and is handed to
                // loadFileSize.
                if (sizeTask != null) {
                    sizeTask.cancel(true);
                    sizeTask.cancelExcutor();
                }

            }
        });
        // Covers closing without the Close button, for example through back, since the builder is
        // cancelable.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (sizeTask != null) {
                    sizeTask.cancel(true);
                    sizeTask.cancelExcutor();
                }

            }
        });
        ThemedAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Computes the total byte size of a file list off the UI thread and writes it, formatted by
     * FileUtil, into a TextView, with interim totals along the way.
     */
    private static class LoaderSizeTask extends AsyncTask<Void, ArrayList<OPFile>, ArrayList<OPFile>> {
        private final TextView mTextView;
        private final Context mContext;
        private ArrayList<OPFile> mFiles;
        /**
         * Shared with each loadFileSize call so one cancelExcutor call can stop both the loop and
         * any size scan in progress.
         */
        private final CancellationSignal mCancellationSignal = new CancellationSignal();

        public LoaderSizeTask(final Context context, final ArrayList<OPFile> files,
                              final TextView textView) {
            mFiles = files;
            mTextView = textView;
            mContext = context;

        }

        /**
         * Only signals; the AsyncTask itself is stopped by the separate cancel(true) call made
         * next to this one.
         */
        public void cancelExcutor() {
            mCancellationSignal.cancel();
        }

        @Override
        protected ArrayList<OPFile> doInBackground(Void... params) {
            // Countdown for batching progress: a running total is published after every fifth
            // file. With 12 files, updates follow files 5 and 10, and the final total comes from
            // onPostExecute.
            int count = 5;
            for (OPFile file : mFiles) {
                if (mCancellationSignal.isCanceled()) {
                    break;
                }
                // Only entries whose mSize is still 0 are measured; sizes already filled in are
                // reused, and a file that really is empty is measured each time.
                if (file.mSize == 0l) {
                    file.loadFileSize(mContext, mCancellationSignal);
                }
                count--;
                if (count <= 0) {
                    count = 5;
                    // The same list is published, so the UI thread reads mSize values that this
                    // loop may still be writing.
                    publishProgress(mFiles);
                }
            }
            return mFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<OPFile> result) {
            long totalSize = 0l;
            for (OPFile fso : result) {
                totalSize += fso.mSize;
            }
            mTextView.setText(FileUtil.getHumanReadableSize(mContext, totalSize));
        }

        @Override
        protected void onProgressUpdate(ArrayList<OPFile>... values) {
            long totalSize = 0l;
            for (OPFile fso : values[0]) {
                totalSize += fso.mSize;
            }
            mTextView.setText(FileUtil.getHumanReadableSize(mContext, totalSize));

        }

    }

    /**
     * Confirmation callback for showDeleteDialog; it is invoked only on OK.
     */
    public static interface DeleteDialogListener {
        void onClickOK();
    }

    /**
     * Outcome of showReName: the file and its new name, or a cancellation.
     */
    public static interface RenameDialogListener {
        void onClickOK(final OPFile source, String name);

        void onClickCancel();
    }

    /**
     * Outcome of the folder and file dialogs; type is null for folders and the caller's value for
     * files.
     */
    public static interface NewDialogListener {
        void onClickOK(final OPPath path, String name, String type);
    }

    /**
     * Asks for confirmation before deleting selectFiles, with the count placed in the message; the
     * deletion itself is left to the listener.
     */
    public static void showDeleteDialog(final Context context,
                                        final ArrayList<OPFile> selectFiles, final DeleteDialogListener listener) {
        final String string = context.getResources().getString(R.string.confirm_delete_file);
        // The count is applied twice: String.format fills the resource's placeholder, then
        // LocalUtil.getFormatString receives the count again.
        final String message = String.format(string, selectFiles.size());
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context)
                .setTitle(R.string.delete_recent_file)
                .setMessageText(LocalUtil.getFormatString(message, selectFiles.size()))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onClickOK();
                    }
                })
                .setCancelable(true);

        final ThemedAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Callbacks for showUnzipDialog: markChoice reports the highlighted option index and onClickOK
     * reports confirmation.
     */
    public static interface ZipDialogListener {
        void onClickOK();
        void markChoice(int whichButton);
    }

    /**
     * Offers two extract targets; index 0 is the current directory and 1 is another directory,
     * matching the order of items.
     */
    public static void showUnzipDialog(final Context context,
                                       final ZipDialogListener listener) {
        final String[] items = new String[]{context.getString(R.string.unzip_to_current_directory),
                context.getString(R.string.unzip_to_other_directory)};
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context)
                .setTitle(R.string.unzip_file)
                .setItems(items, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Tapping an option only reports its index; the listener has to remember
                        // it until onClickOK, which carries no choice.
                        listener.markChoice(whichButton);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onClickOK();
                    }
                })
                .setCancelable(true);

        final ThemedAlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Receives the non-empty text typed into showInputPasswdDialog.
     */
    public static interface InputPasswdListener {
        void inputCompleted(String passwd);
    }
    
    /**
     * Asks for a password; path is not used in the body. Only non-empty input reaches the
     * listener, while Cancel and back close without any callback.
     */
    public static void showInputPasswdDialog(final Context context,final String path,final InputPasswdListener listener) {
        final View view = LayoutInflater.from(context).
                inflate(R.layout.la_common_editor_dialog, null);
        final EditText passwdEditor = (EditText) view.findViewById(R.id.file_name_editor);
        KeyboardUtil.showKeyboard(passwdEditor);
        // setCancelable(false) keeps the builder's default cancel from applying, so the only ways
        // out are the buttons and the key listener below.
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(context)
                .setTitle(R.string.input_passwd)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        // An empty password reuses the name_is_empty message.
                        if (TextUtils.isEmpty(passwdEditor.getText().toString())) {
                            OperationDialog.closeDismiss(dialog);
                            OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                            listener.inputCompleted(passwdEditor.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {                    
                        OperationDialog.openDismiss(dialog);
                        KeyboardUtil.hideKeyboard(view);
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            OperationDialog.openDismiss(dialog);
                            KeyboardUtil.hideKeyboard(view);
                            dialog.dismiss();
                        }
                        return false;

                    }
                })
                .create();

        dialog.show();
    }
    /**
     * Shows the sort options with the current mode preselected; listener receives the tapped index
     * and is responsible for applying it and closing the dialog.
     */
    public static void showSortDialog(final Context context, int sortMode, DialogInterface.OnClickListener listener ) {
        int which = 0;
        // Index order is DATE_DESC 0, SIZE_DESC 1, TYPE_ASC 2, NAME_ASC 3; any other mode leaves
        // the first entry checked.
        switch (FileSortMode.fromId(sortMode)) {
            case DATE_DESC: which = 0; break;
            case SIZE_DESC: which = 1; break;
            case TYPE_ASC: which = 2; break;
            case NAME_ASC: which = 3; break;
        }
        new ThemedAlertDialog.Builder(context)
                .setSingleChoiceItems(R.array.sort_type_item,which,listener)
                .create()
                .show();
    }
    
    /**
     * Single-choice picker over R.array.fd_type_item that passes -1 as the checked index, unlike
     * the sort dialog's preset, and leaves handling the tapped index to listener.
     */
    public static void showFileDashDialog(final Context context ,DialogInterface.OnClickListener listener){
        new ThemedAlertDialog.Builder(context)
        .setTitle(R.string.fd_type_item_title)
        .setSingleChoiceItems(R.array.fd_type_item,-1,listener)
        .create()
        .show();
    }

}
