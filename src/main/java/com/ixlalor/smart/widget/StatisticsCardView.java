/*
 * Storage summary card that animates the available byte count toward a new value and shows a bar
 * of available over total. Volume data comes from LoadStateCache for the external storage
 * documents authority. When that cache is not yet loaded, refresh loads it through LoadRootsTask
 * on the background executor. setSizes and updateVolumes feed the totals into the animation. Child
 * views are found in onFinishInflate, which then posts the first refresh.
 */
package com.ixlalor.smart.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.CardView;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;
import com.ixlalor.filemanager.view.design.CancelAwareAnimatorListener;
import com.ixlalor.lib.app.GestureBarApplication;

import java.util.List;

/**
 * Statistics card showing storage usage
 */
public class StatisticsCardView extends ConstraintLayout implements StorageDetailView {

    private TextView availableView;
    private TextView availableDescView;
    private TextView totalView;
    private ProgressBar progressBar;

    /**
     * availableSize is the latest target. displayedSize is the value currently on screen and the
     * start point of the next animation. totalSize is the denominator of the bar.
     */
    private long availableSize;
    private long displayedSize;
    private long totalSize;

    private ValueAnimator animator;

    public StatisticsCardView(@NonNull Context context) {
        super(context);
    }

    public StatisticsCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Linear step computed in double and truncated to long. Example: from 1000 to 3000 at fraction
     * 0.25 gives 1500.
     */
    private Long interpolate(float fraction, Long size, Long targetSize) {
        return (long) (size + (double) fraction * (targetSize - size));
    }

    private void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private void updateProgress(double percent) {
        // percent is the available fraction, so 1 - percent is the used fraction. More than 0.8
        // used, for example percent 0.15, switches to the high drawable. Progress is percent times
        // max, so 0.35 of 100 gives 35.
        if (1 - percent > 0.8){
            progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.smart_progressbar_clean_high));
        }else {
            progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.smart_progressbar_clean_normal));
        }
        progressBar.setProgress((int) (percent * progressBar.getMax()));
    }

    private void animateTo(long targetSize) {
        cancelAnimation();
        // Starting from the shown value lets a new target set mid-animation continue smoothly from
        // where the cancelled one stopped.
        final long currentSize = this.displayedSize;
        this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.animator.setDuration(500L);
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.animator.addUpdateListener(it -> {
            long nextSize = interpolate((Float) it.getAnimatedValue(), currentSize, targetSize);
            this.displayedSize = nextSize;
            updateText(nextSize);
        });
        this.animator.addListener(new CancelAwareAnimatorListener() {
            @Override
            public void onAnimationFinished(Animator animation) {
                // Snapping to the target makes up for the truncation in interpolate, so the final
                // text matches the target exactly.
                displayedSize = targetSize;
                updateText(displayedSize);
            }
        });
        this.animator.start();
    }

    private void updateText(long size) {
        this.availableView.setText(StorageUtil.formatSizeShort(getContext(), this.displayedSize));
        this.availableDescView.setText(getContext().getString(R.string.smart_statistics_used_size, StorageUtil.formatSizeFull(getContext(), this.displayedSize)));
        // At both call sites, size equals displayedSize, because each caller stores the value
        // there before calling.
        updateProgress((double) size / this.totalSize);
    }

    private void getSizeAndUpdate() {
        List<StorageVolume2> list = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");
        long used = 0, total = 0;
        // Sums used and total bytes over every cached volume. Example: 64 GB with 40 used and 32
        // GB with 10 used give 46 GB available out of 96 GB.
        for (StorageVolume2 volume : list) {
            used += volume.usedBytes;
            total += volume.totalBytes;
        }
        setSizes(total - used, total);
    }


    /**
     * totalSize is stored before animateTo, so every frame's bar uses the new total.
     */
    public void setSizes(long available, long total) {
        this.availableSize = available;
        this.totalSize = total;
        this.totalView.setText(getContext().getString(R.string.smart_statistics_total_size, StorageUtil.formatFileSizeCompat(getContext(), this.totalSize)));
        animateTo(this.availableSize);
    }

    @Override
    public void bindViews(View rootView) {

    }

    @Override
    public void updateVolumes(List<StorageVolume2> storageVolumes) {
        // A null list is ignored and leaves the current values in place.
        if (storageVolumes != null) {
            long used = 0, total = 0;
            for (StorageVolume2 volume : storageVolumes) {
                used += volume.usedBytes;
                total += volume.totalBytes;
            }
            setSizes(total - used, total);
        }
    }

    @Override
    public void refresh() {
        if (!LoadStateCache.getInstance().isLoaded("com.android.externalstorage.documents")) {
            Logger.logDebugIfEnabled("StatisticsCardView", "Root Cache has not loaded");
            new LoadRootsTask(GestureBarApplication.getAppContext(),
                    (String authority, List<StorageVolume2> volumes) -> {
                        // The callback ignores other authorities and reads the cache rather than
                        // the volumes it receives.
                        if ("com.android.externalstorage.documents".equals(authority)) {
                            Logger.logDebugIfEnabled("StatisticsCardView", "OnLoaded, EXTERNAL_AUTHORITY");
                            getSizeAndUpdate();
                        }
                    }, "com.android.externalstorage.documents")
                    .executeOnExecutor(FilemanagerApplication.backgroundExecutor);
        } else {
            getSizeAndUpdate();
        }
    }

    @Override
    public void setupClickListeners() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.availableView = (TextView) findViewById(R.id.available);
        this.availableDescView = (TextView) findViewById(R.id.available_description);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.totalView = (TextView) findViewById(R.id.total);
        // Refresh is posted to the next animation frame, after the child views above have been
        // found, because setSizes writes to them.
        postOnAnimation(this::refresh);
    }

    public static class StatisticsViewHolder extends CardView.CardViewHolder {

        public final StatisticsCardView cardView;

        public StatisticsViewHolder(View itemView) {
            super(itemView);
            // The cast requires the item view to be a StatisticsCardView.
            this.cardView = (StatisticsCardView) itemView;
        }

    }
}
