/*
 * Wraps one similar-photo bucket from the SDK result as a list row of view type 16, the same type
 * FileItem reports. The primary flag is fixed at construction, while selected starts from the
 * constructor argument and can change later through setSelected.
 */
package app.clean.model;

import tmsdk.fg.module.spacemanager.PhotoSimilarResult;

public class PhotoBucketItem implements ListItem {

    private PhotoSimilarResult.PhotoSimilarBucketItem bucket;

    private final boolean primary;

    private boolean selected;

    public PhotoBucketItem(PhotoSimilarResult.PhotoSimilarBucketItem bucket, boolean primary, boolean selected) {

        this.bucket = bucket;

        this.primary = primary;

        setSelected(selected);

    }

    @Override
    public int getViewType() {
        return 16;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public PhotoSimilarResult.PhotoSimilarBucketItem getBucket() {
        return bucket;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSelected() {
        return selected;
    }
}
