/*
 * Opens an OPFile in an external viewer. openFile settles on a MIME type, picks a document,
 * MediaStore or parsed Uri by file kind and SDK level, and starts an ACTION_VIEW intent. Archives
 * are routed instead to the in-app CompressionActivity. When no type is known the user chooses one
 * in showSelectMimeTypeDialog, which sets a wildcard type on the same intent. The TYPE_ constants
 * match that dialog's item order: document 0, audio 1, video 2, image 3.
 */
package com.ixlalor.filemanager.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.compression.CompressionActivity;
import com.ixlalor.filemanager.model.OPFile;

public final class IntentsActionPolicy {
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_DOC = 0;
    public static final int TYPE_IMAGE = 3;
    public static final int TYPE_VIDEO = 2;

    public static void openFile(final Context context, OPFile file) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Flag value 1 is FLAG_GRANT_READ_URI_PERMISSION, letting the receiving app read the
        // content Uri.
        intent.setFlags(1);
        String type = null;
        // A stored MIME type wins over one guessed from the name, except for paths ending in .apk,
        // whose type is always guessed from mName.
        if (TextUtils.isEmpty(file.mMimeType)) {
            type = MimeTypeUtil.getFileMimeType(file.mName);
        } else {
            type = file.mMimeType;
        }
        if (!TextUtils.isEmpty(file.mPath) && file.mPath.endsWith(".apk")) {
            type = MimeTypeUtil.getFileMimeType(file.mName);
        }
        // RealAudio-typed files are handed to viewers as video/mp4.
        if ("audio/x-pn-realaudio".equals(type)) {
            type = "video/mp4";
        }
        Uri uri;
        try {
            // Without a path the file is identified only by authority and document id, so its
            // document Uri is opened with no type set.
            if (TextUtils.isEmpty(file.mPath)) {
                uri = DocumentsContract.buildDocumentUri(file.mAuthority, file.mDocumentId);
                intent.setData(uri);
                context.startActivity(intent);
            } else if (FileIconUtil.isZip(file.mPath) || FileIconUtil.isZipType(type)) {
                Intent intentzip = new Intent(context, CompressionActivity.class);
                intentzip.putExtra("file_path", file.mPath);
                intentzip.putExtra("file_name", file.mName);
                context.startActivity(intentzip);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, a document Uri from the path is used for files with no
                // MediaStore id, files with a mSafePath, and HTML. All others use the MediaStore
                // files Uri for mFileId.
                if (file.mFileId == -1 || !TextUtils.isEmpty(file.mSafePath) || "text/html".equals(type)) {
                    uri = DocumentProviderUtil.getDocumentUriBypath(context, file.mPath);
                } else {
                    uri = MediaStore.Files.getContentUri("external", file.mFileId);
                }
                if (type != null) {
                    intent.setDataAndType(uri, type);
                    context.startActivity(intent);
                    return;
                }
                showSelectMimeTypeDialog(context, intent, file, uri);
            } else {
                uri = FileUtil.parseUri(context, file);
                if (type != null) {
                    intent.setDataAndType(uri, type);
                    context.startActivity(intent);
                    return;
                }
                showSelectMimeTypeDialog(context, intent, file, uri);
            }
        } catch (Exception e) {
            // A path-less file has nothing to retry with. Otherwise the intent is retried with
            // FileUtil.parseUri, which replaces any data set earlier, and a second failure shows
            // the same toast.
            if (TextUtils.isEmpty(file.mPath)) {
                Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                intent.setDataAndType(FileUtil.parseUri(context, file), type);
                context.startActivity(intent);
            } catch (Exception e2) {
                Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows four open-as choices. The tapped index picks a wildcard type that is set on the
     * caller's intent together with uri before the activity starts. A start failure shows a toast
     * rather than propagating.
     */
    private static void showSelectMimeTypeDialog(final Context context, final Intent intent, OPFile file, final Uri uri) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.open_mode));
        alertBuilder.setItems(new String[]{context.getString(R.string.open_document_title), context.getString(R.string.open_audio_title), context.getString(R.string.open_video_title), context.getString(R.string.open_picture_title)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String type;
                switch (which) {
                    case 0:
                        type = "text/*";
                        break;
                    case 1:
                        type = "audio/*";
                        break;
                    case 2:
                        type = "video/*";
                        break;
                    case 3:
                        type = "image/*";
                        break;
                    default:
                        type = "*/*";
                        break;
                }
                try {
                    intent.setDataAndType(uri, type);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertBuilder.show();
    }
}
