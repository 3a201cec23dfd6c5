/*
 * Holds one grid cell's image and container views and can cancel the cell's pending bitmap load.
 * releaseImage cancels a CancelableBitmapTask stored as the ImageView's tag.
 */
package com.ixlalor.filemanager.classification.picture;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.task.CancelableBitmapTask;

public class PictureItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public ViewGroup container;

    PictureItemViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_content);
        container = itemView.findViewById(R.id.image_container);
    }

    public void releaseImage() {
        if (imageView != null) {
            Object task = imageView.getTag();
            if (task != null && task instanceof CancelableBitmapTask) {
                ((CancelableBitmapTask) task).cancelLoad();
                // Clearing the tag means a later releaseImage call finds nothing to cancel.
                imageView.setTag(null);
            }
        }
    }
}
