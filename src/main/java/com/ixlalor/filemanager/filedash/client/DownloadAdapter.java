/*
 * Shows a list of DownloadFileInfo as rows with a type icon, name, formatted size and a state
 * indicator. updateData replaces the backing list and refreshes it, and getView fills a reused or
 * new row for each position.
 */
package com.ixlalor.filemanager.filedash.client;

import android.app.DownloadManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.utils.FileIconUtil;
import com.ixlalor.filemanager.view.DefaultDrawable;

import java.util.ArrayList;
import java.util.List;
import com.ixlalor.filemanager.util.StorageUtil;

public class DownloadAdapter extends BaseAdapter {
    private List<DownloadFileInfo> mDownFiles = new ArrayList<DownloadFileInfo>();
    private final Context mContext;

    public DownloadAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show on the
     * next refresh; null clears the list currently held.
     */
    public void updateData(List<DownloadFileInfo> mDownFiles) {
        if (mDownFiles != null) {
            this.mDownFiles = mDownFiles;
        } else {
            this.mDownFiles.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDownFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mDownFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow order rather than identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view in the row is set again below to avoid showing stale
        // values.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.la_receivefile_download_itemview, null);
        }
        DownloadFileInfo info = mDownFiles.get(position);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.file_icon);
        iconView.setImageDrawable(new DefaultDrawable(mContext.getResources(),
                FileIconUtil.getFileIconByPath(info.fileName), false, FileIconUtil
                        .getText(info.fileName)));
        TextView fileName = (TextView) convertView.findViewById(R.id.file_name);
        fileName.setText(info.fileName);
        TextView fileSize = (TextView) convertView.findViewById(R.id.file_size);
        fileSize.setText(StorageUtil.formatFileSize(mContext, info.fileSize));
        ImageView downloadState = (ImageView) convertView.findViewById(R.id.download_state);
        CBProgressBar downloadingIcon = (CBProgressBar) convertView
                .findViewById(R.id.downloading_icon);
        // There are three states: complete shows the done icon; a reference other than -1 with
        // STATUS_RUNNING shows a percentage ring; anything else shows the ready icon. For example,
        // 250 of 1000 bytes gives 25, and a size of 0 gives 0 instead of a division by zero.
        if (info.isComplete) {
            downloadState.setVisibility(View.VISIBLE);
            downloadingIcon.setVisibility(View.GONE);
            downloadState.setImageResource(R.drawable.dr_download_complete);
        } else if (info.reference != -1 && info.status == DownloadManager.STATUS_RUNNING) {
            downloadState.setVisibility(View.GONE);
            downloadingIcon.setVisibility(View.VISIBLE);
            downloadingIcon
                    .setProgress(info.fileSize == 0 ? 0 : (int) (100 * (info.downloadSize * 1.0f / info.fileSize)));
        } else {
            downloadState.setVisibility(View.VISIBLE);
            downloadingIcon.setVisibility(View.GONE);
            downloadState.setImageResource(R.drawable.dr_download_ready);
        }
        return convertView;
    }

}
