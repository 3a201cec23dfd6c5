package com.ixlalor.filemanager.classification.picture;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPCheckBox;

/**
 * A picture of the grid: the thumbnail, and the selected mark over it (container) with its box.
 */
public class PictureViewHolder extends RecyclerView.ViewHolder {

    public final ImageView imageView;

    public final View container;

    private final OPCheckBox checkBox;

    public PictureViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.picture_image);
        container = itemView.findViewById(R.id.picture_selected);
        checkBox = itemView.findViewById(R.id.picture_checkbox);
    }

    public OPCheckBox getCheckBox() {
        return checkBox;
    }

    /** A reused holder drops the picture it showed. */
    public void releaseImage() {
        imageView.setTag(null);
        imageView.setImageDrawable(null);
    }
}
