/*
 * Builds the file manager's modal dialogs on top of ThemedAlertDialog and reports the user's
 * choice through the small listener interfaces declared at the end. The dialogs cover sorting,
 * unzipping, name entry, rename, create, password entry, item details and delete confirmation. The
 * name-entry dialogs share one pattern. Their OK handler validates the text, and on failure it
 * clears the dialog's private showing flag by reflection so the press does not close it; every
 * close path then sets the flag back before calling dismiss(). A FileNameLengthWatcher caps the
 * typed base name at 80 characters, and the detail dialogs start a FolderSizeTask on the
 * application executor that fills in sizes and is cancelled when the dialog closes. In every
 * dialog with OK and Cancel, OK is placed on the negative button slot and Cancel on the positive
 * slot.
 */
package com.ixlalor.filemanager.operation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.HomePageActivity;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.item.CropParams;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.picturedetail.PictureGoupDeitalActivity;
import com.ixlalor.filemanager.safebox.SafeItemEntry;
import com.ixlalor.filemanager.safebox.database.SafeBoxEntry2;
import com.ixlalor.filemanager.search.SearchActivity;
import com.ixlalor.filemanager.selection.FileSelectionSet;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.KeyboardUtil;
import com.ixlalor.filemanager.util.SortOrder;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.lib.widget.OPToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Holds only static methods and nested types; apart from the constant character table it keeps no
 * state between calls, each dialog capturing what it needs in the final locals its listeners close
 * over.
 */
public class FileOperationDialogs {

    /**
     * Characters that hasInvalidChars rejects in typed names, checked only on API 25 and later:
     * nine entries covering both path separators, the double quote, colon, pipe, wildcards and
     * angle brackets.
     */
    private static final char INVALID_FILE_CHARS[] = {
            '*', '/', '|', '\\', '\"', ':', '?', '<', '>'
    };

    /**
     * Shows a plain confirm prompt. Only the OK press reaches the listener, after the dialog is
     * dismissed, and it passes on the same activity it was given. Cancel, back or an outside tap
     * just close the dialog without telling the listener.
     */
    public static void showPasswordSetDialog(final Activity activity,
            final OnPasswordSetListener listener) {
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setMessage(R.string.set_password_dialog_title);
        builder.setTitle(R.string.set_password_dialog_message);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onPasswordSet(activity);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Maps the stored sort order to a row of R.array.sort_type_item and shows the array as a
     * single-choice list with that row checked. No buttons are added, so the caller's listener
     * receives the tapped row index and decides what to do with it.
     */
    public static void showSortDialog(final Context context, final int defaultSortOrder,
            final DialogInterface.OnClickListener listener) {
        // Starts at 3 so that NAME_ASC, which breaks without assigning, keeps row 3. SIZE_DESC
        // gives 1, TYPE_ASC gives 2, and any other order falls to 0. For example, a stored
        // name-ascending value preselects row 3. The row order here must match the string array.
        int selected = 3;
        switch (SortOrder.fromValue(defaultSortOrder)) {
            case SIZE_DESC:
                selected = 1;
                break;
            case TYPE_ASC:
                selected = 2;
                break;
            case NAME_ASC:
                break;
            default:
                selected = 0;
                break;
        }
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.actions_sort);
        builder.setSingleChoiceItems(R.array.sort_type_item, selected, listener);
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for a new name in an empty field, titled with the text from buildNewFolderName for an
     * empty base. On OK, empty text or a forbidden character keeps the dialog open with a toast;
     * otherwise the keyboard is hidden, the dialog closed and onNameEntered gets the text. No
     * check is made that the name is free on disk.
     */
    public static void showNameInputDialog(final Context context,
            final OnNameInputListener listener) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        final String title = FileOperations.buildNewFolderName(context, "");
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessageText(title);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    // Clearing the showing flag makes the dismissal that follows a button press
                    // find the dialog not showing, so it stays open and the user can correct the
                    // name after reading the toast.
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && hasInvalidChars(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.unaccept_chars_toast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // An earlier rejected press may have left the flag false, so it is set back
                    // first; without this, dismiss() would treat the dialog as already hidden and
                    // leave it on screen.
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onNameEntered(name);
                }
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
            }
        });

        // Back closes the dialog the same way Cancel does. Returning false still lets the dialog
        // apply its own handling to the key. The listener sees both the down and up events of the
        // key, so these steps can run more than once.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
        // The field is cleared after show() and before the watcher is attached, so this reset
        // never passes through the length check.
        editText.setText(null);
        editText.requestFocus();
        // Uses keepExtension false, so the whole text, including anything after a dot, counts
        // toward the 80-character limit.
        final FileNameLengthWatcher watcher = new FileNameLengthWatcher(context, editText, false);
        editText.addTextChangedListener(watcher);
    }

    /**
     * Offers two targets: index 0 unzips into the current directory and index 1 into another one.
     * Each tap goes to onChoiceChanged, and OK dismisses and calls onConfirmed without an index,
     * so the listener must remember the last choice itself. Row 0 is preselected without a call to
     * onChoiceChanged, so a listener should treat 0 as chosen until told otherwise.
     */
    public static void showUnzipDialog(final Context context,
            final OnUnzipChoiceListener listener) {
        int selected = 0;
        final String[] choices = new String[] {
                context.getString(R.string.unzip_to_current_directory),
                context.getString(R.string.unzip_to_other_directory)
        };
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.unzip_file);
        // This ThemedAlertDialog overload takes a preselected index as well as the items and the
        // tap listener.
        builder.setItems(choices, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoiceChanged(which);
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onConfirmed();
            }
        });
        builder.setCancelable(true);
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Renames a safebox entry, with the entry's current name prefilled and fully selected. The
     * name is checked for emptiness and forbidden characters but not for clashes. Cancel and back
     * both call onCancel after closing, while a valid OK hands the untouched entry and the new
     * name to onRenamed.
     */
    public static void showSafeboxRenameDialog(final Context context, final SafeBoxEntry2 entry,
            final OnSafeboxRenameListener listener) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.actions_rename);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && hasInvalidChars(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.unaccept_chars_toast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onRenamed(entry, name);
                }
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
                listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onCancel();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        // The watcher is attached before the name is filled in, so a stored name longer than 80
        // characters is cut, with one toast, as soon as it appears.
        final FileNameLengthWatcher watcher = new FileNameLengthWatcher(context, editText, false);
        editText.addTextChangedListener(watcher);
        alertDialog.show();
        editText.setText(entry.name);
        // The selection uses the field's current length rather than entry.name's, so it stays
        // inside the text even after the watcher has shortened it.
        editText.setSelection(0, editText.getText().length());
        editText.requestFocus();
    }

    /**
     * Renames a file or folder by handing the item and the chosen name to onRenamed; this method
     * touches nothing on disk. After the emptiness and character checks, OK also requires the name
     * to be free in the item's parent folder, and a taken name keeps the dialog open with a toast.
     * Cancel and back call onCancel.
     */
    public static void showFileRenameDialog(final Context context, final FileItem fileItem,
            final OnFileRenameListener listener) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.actions_rename);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && hasInvalidChars(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.unaccept_chars_toast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    final File oldFile = new File(fileItem.path);
                    // The candidate name is checked against the folder that contains the item,
                    // because the new name must not clash with a sibling there.
                    final String parent = oldFile.getParent();
                    if (FileOperations.isNameAvailable(parent, name)) {
                        keepDialogShowing(dialog);
                        KeyboardUtil.hideKeyboard(v);
                        dialog.dismiss();
                        listener.onRenamed(fileItem, name);
                    } else {
                        markDialogDismissed(dialog);
                        OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
                listener.onCancel();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onCancel();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        // For files the part after the last dot is kept out of the 80-character limit; for folders
        // the whole name counts.
        final FileNameLengthWatcher watcher = new FileNameLengthWatcher(context, editText,
                !fileItem.isDirectory());
        editText.addTextChangedListener(watcher);
        alertDialog.show();
        editText.setText(fileItem.name);
        // Selects only the base name so typing replaces it and leaves the extension in place. For
        // example, "report.final.pdf" gives lastIndexOf('.') = 12, selecting "report.final".
        // Folders, and names without a dot, select the whole name.
        int selectLen = fileItem.isDirectory() ? -1 : fileItem.name.lastIndexOf('.');
        if (selectLen == -1) {
            selectLen = fileItem.name.length();
        }
        // Capped at 80 because the watcher may already have shortened the text. A 100-character
        // base plus ".pdf" gives selectLen 100 from the original name, while the field may now
        // hold only 80 characters plus ".pdf", so an uncapped end would point past the base.
        editText.setSelection(0, selectLen > 80 ? 80 : selectLen);
        editText.requestFocus();
    }

    /**
     * Asks for a new folder name, prefilled with a suggestion for params.path, and passes params,
     * the name and a null suffix to onFileCreated. The emptiness and character checks match the
     * other name dialogs. An empty params.path means there is no directory, so there is no
     * suggestion and no clash check.
     */
    public static void showCreateFileDialog(final Context context, final CropParams params,
                                            final OnFileCreateListener listener) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        final String title = FileOperations.buildNewFolderName(context, "");
        final boolean noDir = TextUtils.isEmpty(params.path);
        // The suggestion from getNewFolderName is computed only when there is a directory to base
        // it on; otherwise the field starts empty.
        final String initialText = ((!noDir) ? FileOperations.getNewFolderName(context, params.path) : null);
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessageText(title);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && hasInvalidChars(name)) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.unaccept_chars_toast,
                            Toast.LENGTH_SHORT).show();
                } else if (noDir || FileOperations.isNameAvailable(params.path, name)) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onFileCreated(params, name, null);
                } else {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
        // When noDir is true, setText(null) leaves the field empty. Otherwise the whole suggestion
        // is selected so that typing replaces it.
        editText.setText(initialText);
        if (initialText != null) {
            editText.setSelection(0, initialText.length());
        }
        editText.requestFocus();
        final FileNameLengthWatcher watcher = new FileNameLengthWatcher(context, editText, false);
        editText.addTextChangedListener(watcher);
    }

    /**
     * Creates a file with a caller-given default name and suffix. OK checks only for empty text
     * and for a clash in params.path, with no forbidden-character check, and forwards suffix
     * unchanged to onFileCreated. name must not be null, since its lastIndexOf is called below.
     */
    public static void showNewFileDialog(final Context context, final CropParams params,
            final String name, final String suffix, final OnFileCreateListener listener) {
        final LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        editText.setText(name);
        FileOperations.getNewFolderName(context, params.path);
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.new_file_title);
        builder.setView(v);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else if (FileOperations.isNameAvailable(params.path,
                        editText.getText().toString())) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                    listener.onFileCreated(params, editText.getText().toString(), suffix);
                } else {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
        // Attached before the second setText(name), so a default name longer than 80 characters is
        // cut as soon as it is shown.
        final FileNameLengthWatcher watcher = new FileNameLengthWatcher(context, editText, false);
        editText.addTextChangedListener(watcher);
        editText.setText(name);
        // The same base-name selection as in the rename dialog: "notes.txt" gives 5 and selects
        // "notes", and a name without a dot is selected whole.
        int selectLen = name.lastIndexOf('.');
        if (selectLen == -1) {
            selectLen = name.length();
        }
        editText.setSelection(0, selectLen > 80 ? 80 : selectLen);
        editText.requestFocus();
    }

    /**
     * Asks for a password in the shared editor layout. Because the dialog is not cancelable,
     * outside taps do nothing, but the key listener still closes it on back. Empty input keeps the
     * dialog open with the name_is_empty toast. Any other text goes to onPasswordEntered.
     */
    public static void showPasswordInputDialog(final Context context, final String hint,
            final OnPasswordInputListener listener) {
        LayoutInflater li = LayoutInflater.from(context);
        final View v = li.inflate(R.layout.la_common_editor_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.file_name_editor);
        KeyboardUtil.showKeyboard(editText);
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.input_passwd);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    markDialogDismissed(dialog);
                    OPToast.makeText(context, R.string.name_is_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike the other dialogs, this path neither hides the keyboard nor calls
                    // dismiss(). It only sets the flag back so the button's own dismissal can
                    // close the dialog, then hands over the text.
                    keepDialogShowing(dialog);
                    listener.onPasswordEntered(editText.getText().toString());
                }
            }
        });

        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                keepDialogShowing(dialog);
                KeyboardUtil.hideKeyboard(v);
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    keepDialogShowing(dialog);
                    KeyboardUtil.hideKeyboard(v);
                    dialog.dismiss();
                }
                return false;
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows details for one or more items; the list must not be empty, since the single-item
     * branch reads index 0. Several items show a count and a total size. One item shows its name,
     * size, optional duration, modification time and path. Sizes arrive later from a
     * FolderSizeTask that is stopped when the dialog closes.
     */
    public static void showDetailDialog(final Context context, final ArrayList<FileItem> items) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View v = layoutInflater.inflate(R.layout.la_common_detail_dialog, null);
        final TextView fileDurationLable =
                (TextView) v.findViewById(R.id.file_detail_file_duration_label);
        final TextView fileNameTextView = (TextView) v.findViewById(R.id.file_detail_file_tile);
        final TextView fileSizeTextView = (TextView) v.findViewById(R.id.file_detail_file_size);
        final TextView fileDurationTextView =
                (TextView) v.findViewById(R.id.file_detail_file_duration);
        final TextView fileModifyTimeTextView =
                (TextView) v.findViewById(R.id.file_detail_file_modify_time);
        final TextView fileDirectoryLable =
                (TextView) v.findViewById(R.id.file_detail_file_path_label);
        final TextView fileDirectoryTextView = (TextView) v.findViewById(R.id.file_detail_file_path);
        final TextView totalCount = (TextView) v.findViewById(R.id.file_detail_file_count);
        final TextView totalSize = (TextView) v.findViewById(R.id.file_detail_file_total_size);
        final ViewGroup singleView = (ViewGroup) v.findViewById(R.id.single_view);
        final ViewGroup totalView = (ViewGroup) v.findViewById(R.id.total_view);

        FolderSizeTask task = null;
        // Example: three items show "3" as the count, and the task writes their summed size into
        // totalSize.
        if (items.size() > 1) {
            totalView.setVisibility(View.VISIBLE);
            singleView.setVisibility(View.GONE);

            totalCount.setText("" + items.size());
            task = new FolderSizeTask(context, items, totalSize);
            task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        } else {
            totalView.setVisibility(View.GONE);
            singleView.setVisibility(View.VISIBLE);

            final FileItem fileItem = items.get(0);
            fileNameTextView.setText(fileItem.name);
            // A single item also goes through FolderSizeTask, so a size that is not yet known is
            // loaded off the main thread.
            task = new FolderSizeTask(context, items, fileSizeTextView);
            task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
            // The duration row appears only when the item has a duration string; otherwise both
            // its label and its value are hidden.
            if (!TextUtils.isEmpty(fileItem.duration)) {
                String duration = fileItem.duration;
                if (duration == null) {
                    duration = context.getString(R.string.unknown);
                }
                fileDurationTextView.setText(duration);
            } else {
                fileDurationLable.setVisibility(View.GONE);
                fileDurationTextView.setVisibility(View.GONE);
            }
            fileModifyTimeTextView.setText(DateTimeUtil.formatDetailTime(fileItem.lastModified));
            // Items with a sourcePath hide the path row, and the check below also gives them no
            // open-directory button.
            if (!TextUtils.isEmpty(fileItem.sourcePath)) {
                fileDirectoryTextView.setVisibility(View.GONE);
                fileDirectoryLable.setVisibility(View.GONE);
            } else {
                fileDirectoryLable.setVisibility(View.VISIBLE);
                fileDirectoryTextView.setVisibility(View.VISIBLE);
                fileDirectoryTextView.setText(fileItem.path);
            }
        }

        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.actions_details);
        builder.setView(v);
        builder.setCancelable(true);
        // The open-directory button is offered only for a single item that is shown by its own
        // path.
        if (items.size() == 1 && TextUtils.isEmpty(items.get(0).sourcePath)) {
            builder.setNegativeButton(R.string.open_directory, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only these three activities act on the press; from any other context the
                    // button does nothing beyond its normal handling.
                    if (context instanceof ClassificationActivity
                            || context instanceof PictureGoupDeitalActivity
                            || context instanceof SearchActivity) {
                        Intent intent = new Intent(context, HomePageActivity.class);
                        // HomePageActivity receives type 2 and the parent folder of the item.
                        // CLEAR_TOP removes the activities above an existing HomePageActivity in
                        // the task so that it receives this intent.
                        intent.putExtra("type", 2);
                        File file = new File(items.get(0).path);
                        String open_directory_of_file_path = file.getParent();
                        intent.putExtra("file_path", open_directory_of_file_path);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Both ways of closing stop the task. The Close button dismisses, which does not fire the
        // cancel listener, while back or an outside tap cancels. cancel(true) keeps onPostExecute
        // from running, and cancelCalculation sets the signal that the loop and loadDetails check.
        final FolderSizeTask finalTask = task;
        builder.setPositiveButton(R.string.rename_recent_file_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finalTask != null) {
                            finalTask.cancel(true);
                            finalTask.cancelCalculation();
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (finalTask != null) {
                    finalTask.cancel(true);
                    finalTask.cancelCalculation();
                }
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks for delete confirmation, with a title from a plural resource chosen by the item count:
     * 1 picks the singular form and 5 the plural form, with 5 filled in. Only OK calls
     * onConfirmed, after dismissing; Cancel, back and outside taps just close the dialog.
     */
    public static void showDeleteConfirmDialog(final Context context,
            final ArrayList<FileItem> files, final OnDeleteConfirmListener listener) {
        final int numFiles = files.size();
        final Resources res = context.getResources();
        final String message = res.getQuantityString(
                R.plurals.confirm_delete_file, numFiles, Integer.valueOf(numFiles));

        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitleText(message);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onConfirmed();
            }
        });
        builder.setCancelable(true);
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A package-visible wrapper over markDialogShowing, so other classes in this package can
     * restore the flag before calling dismiss().
     */
    static void keepDialogShowing(DialogInterface dialog) {
        markDialogShowing(dialog);
    }

    /**
     * Safebox variant of the detail dialog. The count comes from entries, but sizes, and for most
     * single entries the name and path as well, come from FileSelectionSet's current list. That
     * list must therefore hold the matching FileItems in the same order, and must not be empty
     * when a single non-folder entry is shown.
     */
    public static void showSafeboxDetailDialog(final Context context,
            final ArrayList<SafeItemEntry> entries) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View v = layoutInflater.inflate(R.layout.la_common_detail_dialog, null);
        final TextView fileDurationLable =
                (TextView) v.findViewById(R.id.file_detail_file_duration_label);
        final TextView fileNameTextView = (TextView) v.findViewById(R.id.file_detail_file_tile);
        final TextView fileSizeTextView = (TextView) v.findViewById(R.id.file_detail_file_size);
        final TextView fileDurationTextView =
                (TextView) v.findViewById(R.id.file_detail_file_duration);
        final TextView fileModifyTimeTextView =
                (TextView) v.findViewById(R.id.file_detail_file_modify_time);
        final TextView fileDirectoryLable =
                (TextView) v.findViewById(R.id.file_detail_file_path_label);
        final TextView fileDirectoryTextView = (TextView) v.findViewById(R.id.file_detail_file_path);
        final TextView totalCount = (TextView) v.findViewById(R.id.file_detail_file_count);
        final TextView totalSize = (TextView) v.findViewById(R.id.file_detail_file_total_size);
        final ViewGroup singleView = (ViewGroup) v.findViewById(R.id.single_view);
        final ViewGroup totalView = (ViewGroup) v.findViewById(R.id.total_view);

        final ArrayList<FileItem> selected =
                FileSelectionSet.getInstance().getList();
        FolderSizeTask task = null;
        if (entries.size() > 1) {
            totalView.setVisibility(View.VISIBLE);
            singleView.setVisibility(View.GONE);

            totalCount.setText("" + entries.size());
            // The total is summed over the selection set, not over entries, so the two lists have
            // to describe the same items.
            task = new FolderSizeTask(context, selected, totalSize);
            task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
        } else {
            final SafeItemEntry safeItemEntry = entries.get(0);
            // An entry of itemType 2 is shown from its folder record: the name and date come from
            // there, the duration and path rows are hidden, and the size still comes from the
            // selection set.
            if (safeItemEntry.itemType == 2) {
                totalView.setVisibility(View.GONE);
                singleView.setVisibility(View.VISIBLE);
                final SafeBoxEntry2 item = safeItemEntry.folder;
                fileNameTextView.setText(item.name);
                task = new FolderSizeTask(context, selected, fileSizeTextView);
                task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                fileDurationLable.setVisibility(View.GONE);
                fileDurationTextView.setVisibility(View.GONE);
                fileModifyTimeTextView.setText(DateTimeUtil.formatDetailTime(item.date));
                fileDirectoryLable.setVisibility(View.GONE);
                fileDirectoryTextView.setVisibility(View.GONE);
            } else {
                totalView.setVisibility(View.GONE);
                singleView.setVisibility(View.VISIBLE);
                // Other single entries are read from the first selected FileItem, not from the
                // SafeItemEntry.
                final FileItem fileItem = selected.get(0);
                fileNameTextView.setText(fileItem.name);
                task = new FolderSizeTask(context, selected, fileSizeTextView);
                task.executeOnExecutor(FilemanagerApplication.defaultExecutor);
                if (!TextUtils.isEmpty(fileItem.duration)) {
                    String duration = fileItem.duration;
                    if (duration == null) {
                        duration = context.getString(R.string.unknown);
                    }
                    fileDurationTextView.setText(duration);
                } else {
                    fileDurationLable.setVisibility(View.GONE);
                    fileDurationTextView.setVisibility(View.GONE);
                }
                fileModifyTimeTextView.setText(DateTimeUtil.formatDetailTime(fileItem.lastModified));
                if (!TextUtils.isEmpty(fileItem.sourcePath)) {
                    fileDirectoryTextView.setVisibility(View.GONE);
                    fileDirectoryLable.setVisibility(View.GONE);
                } else {
                    fileDirectoryLable.setVisibility(View.VISIBLE);
                    fileDirectoryTextView.setVisibility(View.VISIBLE);
                    fileDirectoryTextView.setText(fileItem.path);
                }
            }
        }

        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setMessage(R.string.actions_details);
        builder.setView(v);
        builder.setCancelable(true);

        // The open-directory button depends on the selection set, not on entries.
        if (selected.size() == 1 && TextUtils.isEmpty(selected.get(0).sourcePath)) {
            builder.setNegativeButton(R.string.open_directory, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (context instanceof ClassificationActivity
                            || context instanceof PictureGoupDeitalActivity
                            || context instanceof SearchActivity) {
                        Intent intent = new Intent(context, HomePageActivity.class);
                        intent.putExtra("type", 2);
                        File file = new File(selected.get(0).path);
                        String open_directory_of_file_path = file.getParent();
                        intent.putExtra("file_path", open_directory_of_file_path);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
            });
        }
        final FolderSizeTask finalTask = task;
        builder.setPositiveButton(R.string.rename_recent_file_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finalTask != null) {
                            finalTask.cancel(true);
                            finalTask.cancelCalculation();
                        }
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (finalTask != null) {
                    finalTask.cancel(true);
                    finalTask.cancelCalculation();
                }
            }
        });
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same confirmation as showDeleteConfirmDialog, with the plural chosen by the number of
     * safebox entries.
     */
    public static void showSafeboxDeleteDialog(final Context context,
            final ArrayList<SafeItemEntry> entries, final OnDeleteConfirmListener listener) {
        final int numFiles = entries.size();
        final Resources res = context.getResources();
        final String message = res.getQuantityString(
                R.plurals.confirm_delete_file, numFiles, Integer.valueOf(numFiles));

        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitleText(message);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onConfirmed();
            }
        });
        builder.setCancelable(true);
        final Dialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Keeps the base name typed into an EditText at 80 characters or fewer by rewriting the text
     * whenever it grows past that. With keepExtension, the part after the last dot is split off
     * before measuring and appended again after the cut, so it does not count toward the limit.
     * lengthWarned limits the toast to once for each stretch of over-long input.
     */
    private static class FileNameLengthWatcher implements TextWatcher {
        private final EditText editText;
        private final Context context;
        private final boolean keepExtension;
        private boolean lengthWarned = false;

        public FileNameLengthWatcher(Context context, EditText editText, boolean keepExtension) {
            this.editText = editText;
            this.context = context;
            this.keepExtension = keepExtension;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's current text rather than s; both hold the same content while this
            // callback runs.
            final Editable editable = editText.getText();
            String extension = (keepExtension)
                    ? FileOperations.getFileExtension(editable.toString()) : null;
            String strName = (keepExtension
                            && !TextUtils.isEmpty(extension))
                            ? FileOperations.getBaseName(editable.toString())
                            : editable.toString();
            // If getBaseName returns null, the whole text is measured instead.
            if (strName == null) {
                strName = editable.toString();
            }
            int nameSize = strName.length();
            if (nameSize > 80) {
                int selectionEnd = Selection.getSelectionEnd(editable);
                // A base over 80 characters that ends in a dot is left untouched.
                if (strName.charAt(strName.length() - 1) != '.') {
                    // Example with keepExtension: an 81-character base plus ".txt" is cut to 80
                    // characters and ".txt" is added back, giving 84 characters in all.
                    strName = strName.substring(0, 80);
                    if (!TextUtils.isEmpty(extension)) {
                        strName = strName + "." + extension;
                    }
                    // setText re-enters onTextChanged. The new base is exactly 80 characters,
                    // which matches neither branch, so lengthWarned stays true and no second toast
                    // appears.
                    editText.setText(strName);
                    Editable newEditable = editText.getText();
                    // newlen marks the end of the base. In the example it is 84 - 3 - 1 = 80, or
                    // the full length when there is no extension.
                    int newlen = (TextUtils.isEmpty(extension))
                            ? newEditable.length()
                            : newEditable.length() - extension.length() - 1;
                    // The cursor returns to where it was, clamped to the end of the base, so a
                    // cursor at 81 lands at 80 and never inside the extension.
                    int selEndIndex = (selectionEnd > newlen) ? newlen : selectionEnd;
                    Selection.setSelection(newEditable, selEndIndex);
                    if (!lengthWarned) {
                        OPToast.makeText(context,
                                R.string.input_name_dialog_message_invalid_name_length,
                                Toast.LENGTH_SHORT).show();
                        lengthWarned = true;
                    }
                }
            } else if (nameSize < 80) {
                lengthWarned = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * AsyncTask that fills in missing sizes for the given FileItems in the background and then
     * shows their summed size in one TextView. It writes to the caller's own FileItem objects.
     * Each task owns the CancellationSignal that cancelCalculation raises.
     */
    private static class FolderSizeTask
            extends AsyncTask<Void, ArrayList<FileItem>, ArrayList<FileItem>> {
        private ArrayList<FileItem> files;
        private final TextView sizeView;
        private final Context context;
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        public FolderSizeTask(Context context, ArrayList<FileItem> files, TextView view) {
            this.files = files;
            this.sizeView = view;
            this.context = context;
        }

        @Override
        protected ArrayList<FileItem> doInBackground(Void... params) {
            int count = 5;
            for (FileItem item : files) {
                // Checked before each item, so cancelCalculation stops the loop between items; the
                // same signal is passed into loadDetails.
                if (cancellationSignal.isCanceled()) {
                    break;
                }
                // Only items whose size is 0 are loaded, so sizes already stored on the items are
                // reused. An item whose size is still 0 afterwards is loaded again on the next
                // run.
                if (item.size == 0) {
                    item.loadDetails(context, cancellationSignal);
                }
                if (--count <= 0) {
                    count = 5;
                }
            }
            return files;
        }

        /**
         * Sets only the signal; the detail dialogs pair it with cancel(true) so that the UI
         * callbacks are skipped as well.
         */
        public void cancelCalculation() {
            cancellationSignal.cancel();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            // Runs on the main thread once loading ends without cancel(true), and writes the
            // formatted total of all item sizes.
            long size = 0;
            for (FileItem item : result) {
                size += item.size;
            }
            sizeView.setText(FileOperations.formatSize(context, size));
        }

        /**
         * Sums and formats the list passed as the first value, in the same way as the final
         * result.
         */
        @Override
        protected void onProgressUpdate(ArrayList<FileItem>... values) {
            long size = 0;
            for (FileItem item : values[0]) {
                size += item.size;
            }
            sizeView.setText(FileOperations.formatSize(context, size));
        }
    }

    /**
     * Returns true as soon as any character of the name equals one of the table's entries. For
     * example, "a:b" is true at ':' and "" is false. At most 9 × length comparisons are made.
     */
    private static boolean hasInvalidChars(String fileName) {
        for (char ch : INVALID_FILE_CHARS) {
            char[] curChars = fileName.toCharArray();
            for (char curCh : curChars) {
                if (curCh == ch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets to false the private mShowing field declared on the dialog's direct superclass. If that
     * class has no such field, or access fails, the exception is printed and the flag keeps its
     * value.
     */
    private static void markDialogDismissed(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart that sets the same field to true, using the same lookup and the same failure
     * handling.
     */
    private static void markDialogShowing(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the dialog's activity when the user confirms; cancelling sends nothing.
     */
    public interface OnPasswordSetListener {
        void onPasswordSet(Activity activity);
    }

    /**
     * Receives the text from showNameInputDialog after the emptiness and character checks pass.
     */
    public interface OnNameInputListener {
        void onNameEntered(String name);
    }

    /**
     * onChoiceChanged reports each tapped row (0 current directory, 1 another directory);
     * onConfirmed follows OK with no index.
     */
    public interface OnUnzipChoiceListener {
        void onChoiceChanged(int choice);

        void onConfirmed();
    }

    /**
     * Shared by the file and safebox delete dialogs; it is called only on OK.
     */
    public interface OnDeleteConfirmListener {
        void onConfirmed();
    }

    /**
     * The suffix is null from showCreateFileDialog and the caller's suffix from showNewFileDialog.
     */
    public interface OnFileCreateListener {
        void onFileCreated(CropParams params, String name, String suffix);
    }

    /**
     * onRenamed gets the original item and the new name; onCancel runs after Cancel or back.
     */
    public interface OnFileRenameListener {
        void onRenamed(FileItem file, String name);

        void onCancel();
    }

    /**
     * Same contract as OnFileRenameListener, but for safebox entries and with no clash check
     * before onRenamed.
     */
    public interface OnSafeboxRenameListener {
        void onRenamed(SafeBoxEntry2 file, String name);

        void onCancel();
    }

    /**
     * Receives any text that is not empty from showPasswordInputDialog.
     */
    public interface OnPasswordInputListener {
        void onPasswordEntered(String password);
    }
}
