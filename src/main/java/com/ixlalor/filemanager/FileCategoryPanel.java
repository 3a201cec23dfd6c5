/*
 * Runs the grid of category tiles on a file-manager screen. Each tile shows a file count read from
 * the shared CategoryCache and opens a screen when tapped. bindViews must run first to look up the
 * twelve tile views in an inflated layout. refreshAll then fills in counts, click handling, icons
 * and titles, while refreshCategory redraws a single tile's count after one category changes. One
 * shared click listener dispatches by view id: most tiles launch ClassificationActivity with an
 * integer flag, and each tap is reported to AnalyticsTracker. The safe-box tile may be absent from
 * the layout, so the code that styles or wires it checks it for null.
 */
package com.ixlalor.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.SafeBoxActivity;
import com.ixlalor.filemanager.safebox.SafePasswordActivity;
import com.ixlalor.filemanager.safebox.database.SafeBoxMigrator;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.filemanager.util.FeatureStubs;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.util.SystemUtils;
import com.ixlalor.filemanager.view.design.CategoryItemView;
import com.ixlalor.lib.widget.OPToast;

import java.util.ArrayList;

public final class FileCategoryPanel {

    /**
     * One listener instance is shared by every tile; it tells tiles apart only by view id, so a
     * tile whose id has no case in onClick does nothing when tapped.
     */
    private final CategoryClickListener clickListener = new CategoryClickListener();

    /**
     * Tile views stay null until bindViews runs; apart from safeContainer they are used without
     * null checks, so calling refreshAll or refreshCategory before bindViews throws a
     * NullPointerException.
     */
    private CategoryItemView pictureContainer;
    private CategoryItemView audioContainer;
    private CategoryItemView videoContainer;
    private CategoryItemView documentContainer;
    private CategoryItemView apkContainer;
    private CategoryItemView compressionContainer;
    private CategoryItemView downloadContainer;
    private CategoryItemView favoriteContainer;
    private CategoryItemView recentContainer;
    private CategoryItemView safeContainer;
    private CategoryItemView largeContainer;
    private CategoryItemView cloudDiskContainer;

    /**
     * Taken from the context once at construction and used for every plural count string.
     */
    private final Resources resources;
    private final Context context;

    public FileCategoryPanel(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * @param category classification flag passed to ClassificationActivity
     */
    private void openCategory(int category) {
        // The listener passes these flags: 0 picture, 1 audio, 2 video, 3 compression, 4 apk, 5
        // document, 6 download, 8 favorite, 9 recent, 10 large; ClassificationActivity reads the
        // value under the key "flag".
        Intent intent = new Intent(context, ClassificationActivity.class);
        intent.putExtra("flag", category);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing ClassificationActivity
        // in the task instead of stacking another copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Every tile gets its icon drawable here, and safeContainer is skipped when the layout lacks
     * it.
     */
    private void bindIcons() {

        pictureContainer.setIconResource(R.drawable.dr_file_picture);
        audioContainer.setIconResource(R.drawable.dr_file_audio);
        videoContainer.setIconResource(R.drawable.dr_file_video);
        documentContainer.setIconResource(R.drawable.dr_file_doc);
        apkContainer.setIconResource(R.drawable.dr_file_apk);
        compressionContainer.setIconResource(R.drawable.dr_file_compress);
        downloadContainer.setIconResource(R.drawable.dr_file_download);
        favoriteContainer.setIconResource(R.drawable.dr_file_favorite);
        recentContainer.setIconResource(R.drawable.dr_file_recent);
        if (safeContainer != null) {
            safeContainer.setIconResource(R.drawable.dr_file_safe);
        }
        largeContainer.setIconResource(R.drawable.dr_file_large);
        cloudDiskContainer.setIconResource(R.drawable.dr_cloud_belrafen);


        // Only these six tiles receive an icon color; the other tiles are given no color here.
        documentContainer.setIconColor(R.color.doc_fill_base);
        downloadContainer.setIconColor(R.color.down_fill_base);
        recentContainer.setIconColor(R.color.recent_fill_base);
        pictureContainer.setIconColor(R.color.picture_fill_base);
        videoContainer.setIconColor(R.color.video_fill_base);
        audioContainer.setIconColor(R.color.audio_fill_base);
    }

    /**
     * Only five tiles get a title here; the cloud-disk title is set in updateCloudDiskCount, and
     * the remaining tiles receive none from this class.
     */
    private void bindTitles() {
        compressionContainer.setTitleText(context.getText(R.string.compression_title));
        favoriteContainer.setTitleText(context.getText(R.string.favorite));
        apkContainer.setTitleText(context.getText(R.string.apk_title));
        if (safeContainer != null) {
            safeContainer.setTitleText(context.getText(R.string.safebox));
        }
        largeContainer.setTitleText(context.getText(R.string.large));
    }

    /**
     * Every count method follows the same steps: read the category's list from the CategoryCache
     * singleton, treat a null list as zero, format a plural string, show it and attach the shared
     * listener. Each call reads the cache again, so the count reflects the cache as of this call.
     */
    private void updateApkCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Apk);
        // A null list gives a count of 0 rather than an exception, so an empty tile still shows
        // text.
        int size = files != null ? files.size() : 0;

        // size is passed twice: the first picks the plural form and the second fills the format
        // argument. For example, in English 1 selects the singular form and 0 or 7 the plural
        // form, each with the number inserted.
        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.apkContainer.setCountText(message);
        // The listener is attached here rather than in bindViews, so a tile cannot be tapped until
        // its count has been shown at least once.
        this.apkContainer.setOnClickListener(this.clickListener);
    }

    /**
     * The audio tile is driven by the Music category.
     */
    private void updateAudioCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Music);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.audioContainer.setCountText(message);
        this.audioContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Shows no count; the fixed description string fills the count slot and the title is set here
     * rather than in bindTitles.
     */
    private void updateCloudDiskCount() {
        this.cloudDiskContainer.setTitleText(context.getString(R.string.cloud_belrafen));
        this.cloudDiskContainer.setCountText(context.getString(R.string.cloud_belrafen_description));
        this.cloudDiskContainer.setOnClickListener(this.clickListener);
    }

    /**
     * The compression tile is driven by the Zip category.
     */
    private void updateZipCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Zip);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.compressionContainer.setCountText(message);
        this.compressionContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Fills the document tile from the Doc category.
     */
    private void updateDocumentCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Doc);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.documentContainer.setCountText(message);
        this.documentContainer.setOnClickListener(this.clickListener);
    }

    /**
     * The download tile is driven by the Down category.
     */
    private void updateDownloadCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Down);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.downloadContainer.setCountText(message);
        this.downloadContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Fills the favorites tile from the Favorite category.
     */
    private void updateFavoriteCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Favorite);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.favoriteContainer.setCountText(message);
        this.favoriteContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Fills the large-files tile from the Large category.
     */
    private void updateLargeCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Large);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.largeContainer.setCountText(message);
        this.largeContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Fills the picture tile from the Picture category.
     */
    private void updatePictureCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Picture);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.pictureContainer.setCountText(message);
        this.pictureContainer.setOnClickListener(this.clickListener);
    }

    /**
     * Recent has no cache category of its own; it starts from the full All list and narrows it
     * with FileOperations.filterRecentFiles. If All holds 200 items and the filter keeps 15, the
     * tile shows 15.
     */
    private void updateRecentCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.All);
        // The filter runs only on a non-null list; a null list skips it and the count falls
        // through to 0.
        if (files != null) {
            files = FileOperations.filterRecentFiles(context, files);
        }
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.recentContainer.setCountText(message);
        this.recentContainer.setOnClickListener(this.clickListener);
    }

    /********** SECURE BOX ********/
    private void bindSafeBox() {
        if (this.safeContainer != null) {
            this.safeContainer.setOnClickListener(this.clickListener);
        }
    }

    /**
     * The video tile is driven by the Video category.
     */
    private void updateVideoCount() {
        CategoryCache categoryCache = CategoryCache.getInstance();
        ArrayList<FileItem> files = categoryCache.getFiles(MediaCategories.Category.Video);
        int size = files != null ? files.size() : 0;

        String message = resources.getQuantityString(R.plurals.class_count, size,
                size);

        this.videoContainer.setCountText(message);
        this.videoContainer.setOnClickListener(this.clickListener);
    }

    /**
     * The count methods run first, and each of them attaches the click listener, so after this
     * call every tile that exists can be tapped. Icons and titles are applied afterwards in a
     * single pass.
     */
    public void refreshAll() {
        // update pic
        updatePictureCount();

        // update audio
        updateAudioCount();

        // update video
        updateVideoCount();

        // update document
        updateDocumentCount();

        // update apk
        updateApkCount();

        // update file zip
        updateZipCount();

        // update download
        updateDownloadCount();

        // update favorite
        updateFavoriteCount();

        // update recent count
        updateRecentCount();

        // update safebox
        bindSafeBox();

        // update  large
        updateLargeCount();

        // update  cloud disk
        updateCloudDiskCount();

        // refresh icons and text
        bindIcons();
        bindTitles();
    }

    /**
     * The view must contain all the ids below. findViewById returns null for an id it cannot find,
     * and only a missing safe_container is tolerated by later calls.
     */
    public void bindViews(View view) {
        this.pictureContainer = (CategoryItemView) view.findViewById(R.id.picture_container);
        this.audioContainer = (CategoryItemView) view.findViewById(R.id.audio_container);
        this.videoContainer = (CategoryItemView) view.findViewById(R.id.video_container);
        this.documentContainer = (CategoryItemView) view.findViewById(R.id.document_container);
        this.apkContainer = (CategoryItemView) view.findViewById(R.id.apk_container);
        this.compressionContainer = (CategoryItemView) view.findViewById(R.id.compression_container);
        this.downloadContainer = (CategoryItemView) view.findViewById(R.id.download_container);
        this.favoriteContainer = (CategoryItemView) view.findViewById(R.id.favorite_container);
        this.recentContainer = (CategoryItemView) view.findViewById(R.id.recent_container);
        this.safeContainer = (CategoryItemView) view.findViewById(R.id.safe_container);
        this.largeContainer = (CategoryItemView) view.findViewById(R.id.large_container);
        // The cloud-disk tile uses the id R.id.cloud_belrafen, which is the same id the click
        // listener switches on.
        this.cloudDiskContainer = (CategoryItemView) view.findViewById(R.id.cloud_belrafen);
    }

    /**
     * Redraws one tile's count. All maps to the recent tile because the recent count is derived
     * from the All list. Safe box and cloud disk have no case, and any enum constant without a
     * case does nothing here.
     */
    public void refreshCategory(MediaCategories.Category category) {
        switch (category) {
            case Picture:
                updatePictureCount();
                break;
            case Music:
                updateAudioCount();
                break;
            case Video:
                updateVideoCount();
                break;
            case Doc:
                updateDocumentCount();
                break;
            case Apk:
                updateApkCount();
                break;
            case Zip:
                updateZipCount();
                break;
            case Down:
                updateDownloadCount();
                break;
            case Favorite:
                updateFavoriteCount();
                break;
            case All:
                updateRecentCount();
                break;
            case Large:
                updateLargeCount();
                break;
        }
    }


    /**
     * An inner class, so it can reach the panel's context and openCategory.
     */
    private class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The order of the cases does not match the flag numbering; for example, compression
            // uses 3 while document uses 5 and apk uses 4. The flag value, not the position of the
            // case, decides which screen opens.
            switch (v.getId()) {
                case R.id.picture_container:
                    openCategory(0);
                    AnalyticsTracker.reportPhotoClick();
                    break;
                case R.id.audio_container:
                    openCategory(1);
                    AnalyticsTracker.reportAudioClick();
                    break;
                case R.id.video_container:
                    openCategory(2);
                    AnalyticsTracker.reportVideoClick();
                    break;
                case R.id.compression_container:
                    openCategory(3);
                    AnalyticsTracker.reportRarClick();
                    break;
                case R.id.document_container:
                    openCategory(5);
                    AnalyticsTracker.reportFilesClick();
                    break;
                case R.id.apk_container:
                    openCategory(4);
                    AnalyticsTracker.reportInstallPackageClick();
                    break;
                case R.id.download_container:
                    openCategory(6);
                    AnalyticsTracker.reportDownloadClick();
                    break;
                case R.id.favorite_container:
                    openCategory(8);
                    AnalyticsTracker.reportCollectionClick();
                    break;
                case R.id.recent_container:
                    openCategory(9);
                    AnalyticsTracker.reportRecentClick();
                    break;
                case R.id.safe_container:
                    // While a migration is pending, no screen opens; a toast is shown instead.
                    if (SafeBoxMigrator.needsMigration(context)) {
                        long availableSize = SafeBoxMigrator.getAvailableSpace(context);
                        Toast toast;
                        // A non-negative result from getAvailableSpace shows the in-progress
                        // message. A negative one is treated as a shortfall: its magnitude is
                        // formatted by StorageUtil.formatFileSize into the not-enough-space
                        // message, so -5242880 is shown as the size 5242880 formats to.
                        if (availableSize >= 0) {
                            toast = OPToast.makeText(context, R.string.migrating_safebox, Toast.LENGTH_SHORT);
                        } else {
                            String size = StorageUtil.formatFileSize(context, Math.abs(availableSize));
                            String message = context.getResources().getString(R.string.migrating_space_not_enough, size);
                            toast = OPToast.makeText(context, message, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    } else {
                        final Intent i;
                        // With a screen lock present, the safe box opens directly; otherwise the
                        // password screen opens first.
                        if (SystemUtils.hasScreenLock()) {
                            i = new Intent(context, SafeBoxActivity.class);
                        } else {
                            i = new Intent(context, SafePasswordActivity.class);
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    }
                    // This runs after either branch, so the tap is reported even when a pending
                    // migration blocked opening the safe box.
                    AnalyticsTracker.reportSecureBoxClick();
                    break;
                case R.id.large_container:
                    openCategory(10);
                    AnalyticsTracker.reportLargeFilesClick();
                    break;
                // The cloud tile calls FeatureStubs.prepareFeature instead of opening a category,
                // and no analytics event is sent for it.
                case R.id.cloud_belrafen:
                    FeatureStubs.prepareFeature(context);
                    break;
                // Taps from views with any other id are ignored.
                default:
                    break;
            }
        }
    }
}
