/*
 * A file row that shows a FileItem's name, size, modified time and thumbnail, with a checkbox tied
 * to a SourceSelection. bind takes the FileItem out of the selection, fills the text views, picks
 * a thumbnail source, and then wires the click that toggles the selection. Child views are set in
 * onFinishInflate, so bind must run after inflation.
 */
package com.ixlalor.smart.widget;

import app.clean.model.SourceSelection;
import app.clean.ui.adapter.SmartFileAdapter.OnFileClickListener;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.StorageUtils;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPCheckBox;

public class SmartCommonFileLayout extends ConstraintLayout {
    private Point iconSize;

    private ImageView iconView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileTimeView;
    private OPCheckBox checkBox;

    public SmartCommonFileLayout(Context context) {
        super(context);
        initIconSize();
    }

    public SmartCommonFileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIconSize();
    }

    public SmartCommonFileLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIconSize();
    }

    /**
     * Each constructor sets a square icon size from file_icon_size, which loadFileIcon passes as
     * the requested thumbnail size.
     */
    private void initIconSize() {
        int size = getResources().getDimensionPixelSize(R.dimen.file_icon_size);
        iconSize = new Point(size, size);
    }

    /**
     * Picks the thumbnail source in this order. With no path, a documents-provider URI is built
     * from authority and documentId. Otherwise, APK and audio names load from the path and return
     * early. A mediaId other than -1 uses the MediaStore files URI on the external volume.
     * Anything else gets a document URI built by StorageUtils.
     */
    private void loadFileIcon(FileItem item) {
        int mimeType = FileThumbnails.getFileIcon(item.name);
        Uri uri;
        if (TextUtils.isEmpty(item.path)) {
            uri = DocumentsContract.buildDocumentUri(item.authority, item.documentId);
        } else {
            // APK and audio thumbnails are loaded from the path directly
            if (FileThumbnails.isApk(item.name)) {
                FileThumbnails.showPathThumbnailOptional(iconView, item.path, mimeType, true);
                return;
            } else if (FileThumbnails.isAudio(item.name)) {
                FileThumbnails.showPathThumbnail(iconView, item.path, mimeType);
                return;
            } else if (item.mediaId != -1L) {
                uri = MediaStore.Files.getContentUri("external", item.mediaId);
            } else {
                uri = StorageUtils.buildDocumentUri(getContext(), item.path);
            }
        }
        FileThumbnails.showUriThumbnailWithCallback(iconView, mimeType, uri, item, iconSize, FileThumbnails.getDocumentType(item.name));
    }

    private void bindSelection(final SourceSelection source, final OnFileClickListener listener){
        // The checkbox is set from the selection first, so a reused row shows the current state.
        checkBox.setChecked(source.isChecked());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click flips the selection itself and mirrors the new value onto the checkbox.
                // Only then is the listener told, so it sees the updated state.
                source.setChecked(!source.isChecked());
                checkBox.setChecked(source.isChecked());
                listener.onItemClick(source);
            }
        });
    }

    private void setFileName(FileItem item) {
        // A null or empty name leaves whatever text the view already held.
        if (!TextUtils.isEmpty(item.name)) {
            fileNameView.setText(item.name);
        }
    }

    private void setFileSize(FileItem item) {
        fileSizeView.setText(item.sizeText);
    }

    private void setFileTime(FileItem item) {
        fileTimeView.setText(item.modifiedText);
    }


    public void bind(SourceSelection source, OnFileClickListener listener) {
        FileItem item = source.getSource();
        setFileName(item);
        setFileSize(item);
        setFileTime(item);
        loadFileIcon(item);
        bindSelection(source,listener);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        iconView = findViewById(android.support.coreui.R.id.icon);
        fileNameView = findViewById(R.id.fileName);
        fileSizeView = findViewById(R.id.fileSize);
        fileTimeView = findViewById(R.id.fileTime);
        checkBox = findViewById(R.id.checkBox);
    }
}
