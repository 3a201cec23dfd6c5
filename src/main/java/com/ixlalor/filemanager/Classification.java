/*
 * Builds a panel of file category tiles, each showing a count of cached files in one category with
 * an icon and opening a category screen when tapped. The constructor captures the context and its
 * resources, initViews looks up every tile's views under a given parent, and bindView then fills
 * counts, attaches the shared click listener and sets icons, so initViews must run before either
 * bind method. Counts come from the FileCacheManager singleton on each bind, and rebindView
 * refreshes a single tile after its category changes. One listener instance serves every tile and
 * dispatches on the clicked view's id.
 */
package com.ixlalor.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.cache.FileCacheManager;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.model.OPFile;
import com.ixlalor.filemanager.safebox.SafePasswordActivity;
import com.ixlalor.filemanager.utils.AppTrackerHelper;
import com.ixlalor.filemanager.utils.FileCategoryUtil;
import com.ixlalor.filemanager.utils.FileUtil;
import com.ixlalor.filemanager.utils.LocalUtil;
import com.ixlalor.filemanager.view.DefaultDrawable;

import java.util.ArrayList;

/**
 * Holds view references for ten tiles; nine have a container, an icon and a count label, while the
 * safe tile has no count.
 */
public final class  Classification {

    private final Context mContext;
    /**
     * Cached once in the constructor and reused for count strings and every icon drawable.
     */
    private final Resources mResources;
    /**
     * These fields stay null until initViews runs; each bind method dereferences them without
     * checks, so binding earlier throws NullPointerException.
     */
    private ViewGroup mPicture;
    private ImageView mPictureIcon;
    private TextView mPictureCount;
    private ViewGroup mAudio;
    private ImageView mAudioIcon;
    private TextView mAudioCount;
    private ViewGroup mVideo;
    private ImageView mVideoIcon;
    private TextView mVideoCount;
    private ViewGroup mDocument;
    private ImageView mDocumentIcon;
    private TextView mDocumentCount;
    private ViewGroup mApk;
    private ImageView mApkIcon;
    private TextView mApkCount;
    private ViewGroup mCompression;
    private ImageView mCompressionIcon;
    private TextView mCompressionCount;
    private ViewGroup mDownLoad;
    private ImageView mDownLoadIcon;
    private TextView mDownLoadCount;
    private ViewGroup mFavorite;
    private ImageView mFavoriteIcon;
    private TextView mFavoriteCount;
    private ViewGroup mRecent;
    private ImageView mRecentIcon;
    private TextView mRecentCount;
    /**
     * The safe tile has only a container and an icon, so no bind step writes a count for it and
     * rebindView never touches it.
     */
    private ViewGroup mSafe;
    private ImageView mSafeIcon;
    /**
     * Shared by every container; onClick tells tiles apart by view id, so each container needs its
     * own distinct id.
     */
    private final MyOnClickListener mOnClickListener = new MyOnClickListener();

    public Classification(final Context context) {
        mContext = context;
        mResources = mContext.getResources();
    }

    /**
     * Each lookup is cast straight to ImageView, ViewGroup or TextView, so the parent layout must
     * contain all these ids with matching view types or a cast fails.
     */
    public void initViews(View parent) {
        mPictureIcon = (ImageView) parent.findViewById(R.id.picture_icon);
        mAudioIcon = (ImageView) parent.findViewById(R.id.audio_icon);
        mVideoIcon = (ImageView) parent.findViewById(R.id.video_icon);
        mDocumentIcon = (ImageView) parent.findViewById(R.id.document_icon);
        mApkIcon = (ImageView) parent.findViewById(R.id.apk_icon);
        mCompressionIcon = (ImageView) parent.findViewById(R.id.compression_icon);
        mDownLoadIcon = (ImageView) parent.findViewById(R.id.download_icon);
        mFavoriteIcon = (ImageView) parent.findViewById(R.id.favorite_icon);
        mRecentIcon = (ImageView) parent.findViewById(R.id.recent_icon);
        mSafeIcon = (ImageView) parent.findViewById(R.id.safe_icon);

        mPicture = (ViewGroup) parent.findViewById(R.id.picture_container);
        mAudio = (ViewGroup) parent.findViewById(R.id.audio_container);
        mVideo = (ViewGroup) parent.findViewById(R.id.video_container);
        mDocument = (ViewGroup) parent.findViewById(R.id.document_container);
        mApk = (ViewGroup) parent.findViewById(R.id.apk_container);
        mCompression = (ViewGroup) parent.findViewById(R.id.compression_container);
        mDownLoad = (ViewGroup) parent.findViewById(R.id.download_container);
        mFavorite = (ViewGroup) parent.findViewById(R.id.favorite_container);
        mRecent = (ViewGroup) parent.findViewById(R.id.recent_container);
        mSafe = (ViewGroup) parent.findViewById(R.id.safe_container);

        mPictureCount = (TextView) parent.findViewById(R.id.picture_count);
        mAudioCount = (TextView) parent.findViewById(R.id.audio_count);
        mVideoCount = (TextView) parent.findViewById(R.id.video_count);
        mDocumentCount = (TextView) parent.findViewById(R.id.document_count);
        mApkCount = (TextView) parent.findViewById(R.id.apk_count);
        mCompressionCount = (TextView) parent.findViewById(R.id.compression_count);
        mDownLoadCount = (TextView) parent.findViewById(R.id.download_count);
        mFavoriteCount = (TextView) parent.findViewById(R.id.favorite_count);
        mRecentCount = (TextView) parent.findViewById(R.id.recent_count);
    }

    /**
     * Refreshes every count and listener, then sets all ten icons; calling it again rereads the
     * cache and replaces the icon drawables with new instances.
     */
    public void bindView(){
        bindPictureView();
        bindAudioView();
        bindVideoView();
        bindDocumentView();
        bindApkView();
        bindCompressionView();
        bindDownLoadView();
        bindFavoriteView();
        bindRecentView();
        bindSafeView();
        bindAllIcon();
    }

    /**
     * Only attaches the listener, because the safe tile shows no count.
     */
    private void bindSafeView() {
        mSafe.setOnClickListener(mOnClickListener);
    }

    /**
     * Every icon is built the same way, differing only in the drawable resource.
     */
    private void bindAllIcon(){
        mPictureIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_picture, true,null));
        mAudioIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_audio, true,null));
        mVideoIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_video, true,null));
        mDocumentIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_doc, true,null));
        mApkIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_apk, true,null));
        mCompressionIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_compress, true,null));
        mDownLoadIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_download, true,null));
        mFavoriteIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_favorite, true,null));
        mRecentIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_recent, true,null));
        mSafeIcon.setImageDrawable(new DefaultDrawable(
                mResources, R.drawable.dr_file_safe, true,null));
    }

    /**
     * Maps a cache category to the tile that displays it; Favorite goes to the favorite tile and
     * All goes to the recent tile, whose count is derived from the All list. Categories without a
     * case do nothing, and a null category throws NullPointerException at the switch on an enum.
     */
    public void rebindView(final FileCategoryUtil.FileCategory fileCategory) {
        switch (fileCategory){
            case Picture:
                bindPictureView();
                break;

            case Music:
                bindAudioView();
                break;

            case Video:
                bindVideoView();
                break;
            case Doc:
                bindDocumentView();
                break;
            case Apk:
                bindApkView();
                break;
            case Zip:
                bindCompressionView();
                break;
            case Down:
                bindDownLoadView();
                break;
            case Favorite:
                bindFavoriteView();
                break;
            case All:
                bindRecentView();
                break;
            default:
                break;
        }
    }

    /**
     * Each per-category bind method follows the same steps: read the category list from the cache,
     * count it, format the label, and reattach the shared listener.
     */
    private void bindCompressionView(){
        ArrayList<OPFile> files =
                FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Zip);
        // A missing list from the cache counts as zero instead of failing.
        int filesSize = (null != files) ? files.size() : 0;
        // The count is turned into a string before formatting, so the class_count resource is
        // filled with text; for 12 cached archives the argument is "12", and the integer 12 is
        // passed separately to LocalUtil.getFormatString along with the formatted text.
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mCompressionCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        // Setting the same listener again on a rebind just replaces it with the same instance.
        mCompression.setOnClickListener(mOnClickListener);
    }

    private void bindApkView(){
        ArrayList<OPFile> files =
                FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Apk);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mApkCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mApk.setOnClickListener(mOnClickListener);
    }

    private void bindDocumentView(){
        ArrayList<OPFile> files =
                FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Doc);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mDocumentCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mDocument.setOnClickListener(mOnClickListener);
    }

    private void bindVideoView(){
            ArrayList<OPFile> files =
                    FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Video);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mVideoCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mVideo.setOnClickListener(mOnClickListener);
    }

    private void bindAudioView(){
        ArrayList<OPFile> files =
                FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Music);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mAudioCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mAudio.setOnClickListener(mOnClickListener);
    }

    private void bindPictureView(){
        ArrayList<OPFile> files =
                FileCacheManager.getInstance().getFilesByType(FileCategoryUtil.FileCategory.Picture);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mPictureCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mPicture.setOnClickListener(mOnClickListener);
    }


    /**
     * The recent count is not a cache category of its own; it is the All list narrowed by
     * FileUtil.filterRecentFiles.
     */
    private void bindRecentView(){
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(
                FileCategoryUtil.FileCategory.All);
        // The filter runs only on a non-null list, so a missing All list still leads to a zero
        // count below.
        if(files != null){
            files = FileUtil.filterRecentFiles(mContext,files);
        }
        // Counts the filtered list, so the label reflects recent files only, not every cached
        // file.
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mRecentCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mRecent.setOnClickListener(mOnClickListener);
    }

    private void bindDownLoadView(){
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(
                FileCategoryUtil.FileCategory.Down);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mDownLoadCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mDownLoad.setOnClickListener(mOnClickListener);
    }

    private void bindFavoriteView(){
        ArrayList<OPFile> files = FileCacheManager.getInstance().getFilesByType(
                FileCategoryUtil.FileCategory.Favorite);
        int filesSize = (null != files) ? files.size() : 0;
        String formatStr = String.format(mResources.getString(R.string.class_count), ""+filesSize);
        mFavoriteCount.setText(LocalUtil.getFormatString(
                formatStr,filesSize));
        mFavorite.setOnClickListener(mOnClickListener);
    }

    /**
     * Every category tile except safe opens the same activity, told apart only by the integer
     * passed here.
     */
    private void startClassificationActivity(int flag){
        Intent i = new Intent(mContext,ClassificationActivity.class);
        // Sent under the key "flag"; the receiving activity has to read the same key.
        i.putExtra("flag",flag);
        // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing instance of the activity in the
        // task and drop activities above it instead of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(i);
    }

    /**
     * Inner class so it can reach mContext and the private startClassificationActivity of the
     * enclosing instance.
     */
    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ids not listed here fall through and nothing happens. Flags sent are picture 0,
            // audio 1, video 2, compression 3, apk 4, document 5, download 6, favorite 8 and
            // recent 9; no tile sends 7.
            switch (v.getId()) {
                // The activity is started before the tracking call, so the event is recorded after
                // the start request is made.
                case R.id.recent_container:
                    startClassificationActivity(9);
                    AppTrackerHelper.onMainRecentFileClickEvent();
                    break;
                // The safe tile goes to a different activity with no flag extra, and records no
                // tracking event.
                case R.id.safe_container:
                    Intent i = new Intent(mContext, SafePasswordActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);
                    break;
                case R.id.picture_container:
                    startClassificationActivity(0);
                    AppTrackerHelper.onImageCategoryClickEvent();
                    break;
                case R.id.audio_container:
                    startClassificationActivity(1);
                    AppTrackerHelper.onAudioCategoryClickEvent();
                    break;
                case R.id.download_container:
                    // Download and favorite start their screens without any tracking event, unlike
                    // the other category tiles.
                    startClassificationActivity(6);
                    break;
                case R.id.favorite_container:
                    startClassificationActivity(8);
                    break;
                case R.id.video_container:
                    startClassificationActivity(2);
                    AppTrackerHelper.onVideoCategoryClickEvent();
                    break;
                case R.id.compression_container:
                    startClassificationActivity(3);
                    AppTrackerHelper.onCompressCategoryClickEvent();
                    break;
                case R.id.apk_container:
                    startClassificationActivity(4);
                    AppTrackerHelper.onApkCategoryClickEvent();
                    break;
                case R.id.document_container:
                    startClassificationActivity(5);
                    AppTrackerHelper.onDocumentCategoryClickEvent();
                    break;
            }
        }
    }
}
