/*
 * Binds a list of archive entries to ListView rows, with one row layout for folder entries and
 * another for file entries. The activity replaces the whole list through setEntries. Each row gets
 * the entry name and a BadgeDrawable icon, and file rows also show the preformatted size text.
 */
package com.ixlalor.filemanager.compression;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.view.BadgeDrawable;

import java.util.ArrayList;

public class CompressionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<FileEntry> entries;
    private final Resources resources;

    /**
     * Must match the two values getItemViewType returns, so ListView recycles folder rows only as
     * folder rows and file rows only as file rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public CompressionAdapter(Context c) {
        entries = new ArrayList<FileEntry>();
        inflater = LayoutInflater.from(c);
        resources = c.getResources();
    }

    /**
     * A null list, such as a null load result, becomes an empty one so getCount never fails; a
     * non-null list is kept by reference.
     */
    public void setEntries(ArrayList<FileEntry> entries) {
        this.entries = entries == null ? new ArrayList<FileEntry>() : entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 0 for a FolderEntry and 1 for every other entry; getView picks the layout from this
     * value.
     */
    @Override
    public int getItemViewType(int position) {
        FileEntry entry = (FileEntry)getItem(position);
        if(entry instanceof FolderEntry) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileEntry entry = entries.get(position);
        View view = convertView;
        if(getItemViewType(position) == 0) {
            // A recycled view is reused as it is, which works because convertView always comes
            // from the same view type.
            if(view == null) {
                view = inflater.inflate(R.layout.la_compression_folder_item_view, null);
            }
            TextView name = (TextView)view.findViewById(R.id.file_name);
            ImageView folderIcon = (ImageView) view.findViewById(R.id.folder_icon);
            folderIcon.setImageDrawable(new BadgeDrawable(resources, R.drawable.dr_file_folder, false, null));
            name.setText(entry.name);

        } else if(getItemViewType(position) == 1) {
            if(view == null) {
                view = inflater.inflate(R.layout.la_compression_file_item_view, null);
            }
            ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
            TextView name = (TextView)view.findViewById(R.id.file_name);
            TextView sizeText = (TextView)view.findViewById(R.id.file_size);
            // A new drawable is built on each bind, with the icon and document type derived from
            // the entry's file name.
            fileIcon.setImageDrawable(new BadgeDrawable(resources,
                    FileThumbnails.getFileIcon(entry.name),
                    false,
                    FileThumbnails.getDocumentType(entry.name)
                    ));
            name.setText(entry.name);
            sizeText.setText(entry.sizeText);
        }
        return view;
    }

}
