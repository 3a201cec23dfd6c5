/*
 * Opens a FileItem in another app through an ACTION_VIEW intent, or sends archives to
 * CompressionActivity instead. Each public entry point first passes the shared debounce in
 * isRapidClick. It then settles on a MIME type, taken from the item's own type or from its file
 * name. It then picks a content URI by platform level, and by whether the item has a file path or
 * only a documents-provider authority and document id. When no MIME type can be found,
 * showOpenModeDialog lets the user choose a type family and starts the same intent; openFile and
 * openFileWithQuery retry a failed launch once with FileOperations.getUri before showing a failure
 * toast.
 */
package com.ixlalor.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.compression.CompressionActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.provider.FileManagerProvider;
import com.ixlalor.lib.app.ThemedAlertDialog;

import java.io.File;

public final class FileOpener {
    /**
     * Time in milliseconds of the last accepted open. All three public open methods share it, so a
     * tap on one blocks the others within the window; only isRapidClick updates it.
     */
    private static long lastClickTime = 0;

    /**
     * Every view intent built here carries the same flag mask 0x80000001. Change it here and all
     * three open paths change together.
     */
    private static Intent createViewIntent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(0x80000000 | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void showOpenModeDialog(final Context context, final Intent intent, final FileItem file, final Uri uri, final String query) {
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitleText(context.getString(R.string.open_mode));
        builder.setItems(new String[]{
                context.getString(R.string.open_document_title),
                context.getString(R.string.open_audio_title),
                context.getString(R.string.open_video_title),
                context.getString(R.string.open_picture_title),
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String mimeType;
                switch (which) {
                    case 0:
                        mimeType = "text/*";
                        break;
                    case 1:
                        mimeType = "audio/*";
                        break;
                    case 2:
                        mimeType = "video/*";
                        break;
                    case 3:
                        mimeType = "image/*";
                        // Only a picture choice carries the search query, and only when the query
                        // is non-empty; the other choices launch without the extra.
                        if (!TextUtils.isEmpty(query)) {
                            intent.putExtra("image_query", query);
                        }
                        break;
                    // The four items never produce another index, but this branch keeps mimeType
                    // definitely assigned and would open with any app.
                    default:
                        mimeType = "*/*";
                        break;
                }

                // Any launch error, such as no app handling the chosen type, ends in a short toast
                // instead of propagating out of the click listener.
                try {
                    intent.setDataAndType(uri, mimeType);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.createAndShow();
    }

    /**
     * 打开文件
     *
     * @param context Context
     * @param file    FileItem
     */
    public static void openFile(final Context context, final FileItem file) {
        // A second call within a second of the last accepted one returns at once with no feedback.
        if (isRapidClick()) return;
        Intent intent = createViewIntent();
        // The MIME steps run in a fixed order: an empty item type falls back to the name, an .apk
        // path always takes the name-derived type even when the item has its own, and a RealAudio
        // type is checked last.
        String mimeType = file.mimeType;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        if (!TextUtils.isEmpty(file.path) && file.path.endsWith(".apk")) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        // Only paths ending in .rm, in any letter case, are switched: "Clip.RM" typed
        // audio/x-pn-realaudio is lowercased to "clip.rm" and opened as video/mp4, while any other
        // RealAudio path keeps its type.
        if ("audio/x-pn-realaudio".equals(mimeType) && !TextUtils.isEmpty(file.path)) {
            String tempPath = file.path.toLowerCase();
            if (tempPath.endsWith(".rm")) {
                mimeType = "video/mp4";
            }
        }

        try {
            if (!TextUtils.isEmpty(file.path)) {
                // Archives, found either by path or by MIME type, never reach a viewer app:
                // CompressionActivity gets the path and name extras and the method returns.
                if (FileThumbnails.isCompressed(file.path) || FileThumbnails.isCompressedMimeType(mimeType)) {
                    Intent intent1 = new Intent(context, CompressionActivity.class);
                    intent1.putExtra("file_path", file.path);
                    intent1.putExtra("file_name", file.name);
                    context.startActivity(intent1);
                    return;
                }
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 a content URI is used. A MediaStore id is used only when the
                    // item has one, has an empty extra, and is neither audio nor image by path;
                    // every other file goes through FileManagerProvider.
                    if (file.mediaId != -1 && TextUtils.isEmpty(file.extra) && !FileThumbnails.isAudio(file.path) && !FileThumbnails.isImage(file.path)) {
                        uri = MediaStore.Files.getContentUri("external", file.mediaId);
                    } else {
                        uri = FileManagerProvider.getUriForFile(file);
                    }
                    // The URI is resolved before the dialog, so the user's later choice only has
                    // to add the type.
                    if (mimeType == null) {
                        showOpenModeDialog(context, intent, file, uri, null);
                        return;
                    }

                    intent.setDataAndType(uri, mimeType);
                    // APKs opened from an Activity are launched for a result with request code
                    // 1017 and marked as not from an unknown source. From a non-Activity context
                    // they fall through to a plain startActivity.
                    if (FileThumbnails.isApk(file.path) && context instanceof Activity) {
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        ((Activity) context).startActivityForResult(intent, 1017);
                        return;
                    }
                } else {
                    // Below API 24 the URI comes from FileOperations.getUri.
                    uri = FileOperations.getUri(context, file);
                    if (mimeType == null) {
                        showOpenModeDialog(context, intent, file, uri, null);
                        return;
                    }
                    intent.setDataAndType(uri, mimeType);
                }
            } else {
                // Items without a path are documents-provider entries addressed by authority and
                // document id. Up to API 29 only the document URI is set, with no type, so the
                // receiving app has to work the type out itself.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Uri uri = DocumentsContract.buildDocumentUri(file.authority, file.documentId);
                    intent.setData(uri);
                } else {
                    Uri uri = DocumentsContract.buildDocumentUri(file.authority, file.documentId);
                    // From API 30 the URI from FileManagerProvider.getUriForPathPrefix replaces
                    // the built document URI and is sent with the resolved type. The APK check
                    // below uses the name because there is no path.
                    uri = FileManagerProvider.getUriForPathPrefix(file.authority, file.documentId);
                    intent.setDataAndType(uri, mimeType);
                    Log.d("fmuri", "openFile uri = " + uri + " file.authority = " + file.authority + " file.documentId = " + file.documentId+" mime = "+mimeType+" file.name = "+file.name);
                    if (FileThumbnails.isApk(file.name) && context instanceof Activity) {
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        ((Activity) context).startActivityForResult(intent, 1017);
                        return;
                    }
                }
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            // This fallback applies to path-based items only. It retries once with the URI from
            // FileOperations.getUri, reusing the same intent, its extras and its type. If that
            // also throws, or the item has no path, the user sees the failure toast.
            if (!TextUtils.isEmpty(file.path)) {
                try {
                    Uri uri = FileOperations.getUri(context, file);
                    intent.setDataAndType(uri, mimeType);
                    context.startActivity(intent);
                    return;
                } catch (Exception ignored) {
                }
            }
            Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开文件
     *
     * @param context Context
     * @param file    FileItem
     * @param query   查询字符串
     */
    public static void openFileWithQuery(final Context context, final FileItem file, final String query) {
        // Follows the same flow as openFile, except that the query reaches the viewer as the
        // image_query extra. It is added directly when the resolved type starts with image/, or
        // through the dialog when the user picks pictures.
        if (isRapidClick()) return;
        Intent intent = createViewIntent();
        String mimeType = file.mimeType;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        if (!TextUtils.isEmpty(file.path) && file.path.endsWith(".apk")) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        if ("audio/x-pn-realaudio".equals(mimeType) && !TextUtils.isEmpty(file.path)) {
            String tempPath = file.path.toLowerCase();
            if (tempPath.endsWith(".rm")) {
                mimeType = "video/mp4";
            }
        }

        try {
            if (!TextUtils.isEmpty(file.path)) {
                if (FileThumbnails.isCompressed(file.path) || FileThumbnails.isCompressedMimeType(mimeType)) {
                    Intent intent1 = new Intent(context, CompressionActivity.class);
                    intent1.putExtra("file_path", file.path);
                    intent1.putExtra("file_name", file.name);
                    context.startActivity(intent1);
                    return;
                }
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (file.mediaId != -1 && TextUtils.isEmpty(file.extra) && !FileThumbnails.isAudio(file.path) && !FileThumbnails.isImage(file.path)) {
                        uri = MediaStore.Files.getContentUri("external", file.mediaId);
                    } else {
                        uri = FileManagerProvider.getUriForFile(file);
                    }
                    if (mimeType == null) {
                        showOpenModeDialog(context, intent, file, uri, query);
                        return;
                    }
                    intent.setDataAndType(uri, mimeType);
                    // Only image types on the API 24+ branch get the query here. Earlier
                    // platforms, documents-provider items and the catch retry open without it.
                    if (mimeType.startsWith("image/")) {
                        if (!TextUtils.isEmpty(query)) {
                            intent.putExtra("image_query", query);
                        }
                    }

                    if (FileThumbnails.isApk(file.path) && context instanceof Activity) {
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        ((Activity) context).startActivityForResult(intent, 1017);
                        return;
                    }
                } else {
                    uri = FileOperations.getUri(context, file);
                    if (mimeType == null) {
                        showOpenModeDialog(context, intent, file, uri, query);
                        return;
                    }
                    intent.setDataAndType(uri, mimeType);
                }
            } else {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Uri uri = DocumentsContract.buildDocumentUri(file.authority, file.documentId);
                    intent.setData(uri);
                } else {
                    Uri uri = DocumentsContract.buildDocumentUri(file.authority, file.documentId);
                    uri = FileManagerProvider.getUriForPathPrefix(file.authority, file.documentId);
                    intent.setDataAndType(uri, mimeType);
                    Log.d("fmuri", "openFile uri = " + uri + " file.authority = " + file.authority + " file.documentId = " + file.documentId+" mime = "+mimeType+" file.name = "+file.name);
                    if (FileThumbnails.isApk(file.name) && context instanceof Activity) {
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        ((Activity) context).startActivityForResult(intent, 1017);
                        return;
                    }
                }
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            // Same single retry as in openFile: the intent keeps whatever extras were already
            // added.
            if (!TextUtils.isEmpty(file.path)) {
                try {
                    Uri uri = FileOperations.getUri(context, file);
                    intent.setDataAndType(uri, mimeType);
                    context.startActivity(intent);
                    return;
                } catch (Exception ignored) {
                }
            }
            Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
        }
    }

    //处理安全文件点击
    public static void openFileSafely(final Context context, final FileItem file) {
        // Opens files through the safe-files FileProvider authority. Unlike openFile there is no
        // MediaStore URI, no document URI and no retry. An item with an empty path launches
        // nothing, and any exception ends in the failure toast.
        if (isRapidClick()) return;
        // Without a package installer an APK is not launched; a toast is shown instead.
        if (!SystemUtils.hasPackageInstaller(context) && FileThumbnails.isApk(file.path)) {
            Toast.makeText(context, R.string.toast_move_out, Toast.LENGTH_SHORT).show();
            return;
        }
        String mimeType = file.mimeType;
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        if (!TextUtils.isEmpty(file.path) && file.path.endsWith(".apk")) {
            mimeType = MimeUtil.getMimeTypeFromFileName(file.name);
        }
        if ("audio/x-pn-realaudio".equals(mimeType) && !TextUtils.isEmpty(file.path)) {
            String tempPath = file.path.toLowerCase();
            if (tempPath.endsWith(".rm")) {
                mimeType = "video/mp4";
            }
        }
        try {
            // The archive check comes before the path check here, so it also runs for items whose
            // path is empty.
            if (FileThumbnails.isCompressed(file.path) || FileThumbnails.isCompressedMimeType(mimeType)) {
                Intent intent1 = new Intent(context, CompressionActivity.class);
                intent1.putExtra("file_path", file.path);
                intent1.putExtra("file_name", file.name);
                context.startActivity(intent1);
                return;
            }
            if (!TextUtils.isEmpty(file.path)) {
                // The URI is built from the raw path under the fixed authority. If the path lies
                // outside the roots configured for that authority, getUriForFile throws and the
                // catch shows the toast.
                Uri uri = FileProvider.getUriForFile(context, "com.ixlalor.filemanager.safefiles", new File(file.path));
                Intent intent = createViewIntent();
                if (mimeType != null) {
                    intent.setDataAndType(uri, mimeType);

                    // APKs from an Activity use request code 303 here, and without the
                    // unknown-source extra that openFile adds.
                    if (FileThumbnails.isApk(file.path) && context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, 303);
                    } else {
                        context.startActivity(intent);
                    }
                } else {
                    showOpenModeDialog(context, intent, file, uri, null);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.open_file_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when this call comes 1000 ms or less after the last accepted one. Rejected
     * calls don't move lastClickTime, so taps at 0, 500, 1000 and 1500 ms are accepted, rejected,
     * rejected (exactly 1000) and accepted.
     */
    private static boolean isRapidClick(){
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime <= 1000)
            return true;
        lastClickTime = currentTime;
        return false;
    }
}
