/*
 * Models one file offered for download: its key, name and size, plus mutable progress, state and
 * pause and complete flags, and an optional ItemViewHolder for the row currently showing it.
 * Changes to progress and to the flags redraw through refreshView, which runs on the UI thread of
 * the holder's activity. Each such change also calls
 * DownloadCenter.getInstance().notifyProgress(). Equality, hashing and ordering depend on key
 * alone.
 */
package com.ixlalor.filemanager.filedash.client;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.share.download.DownloadCenter;

public class DownloadItem implements Comparable<DownloadItem> {
  public final String fileName;
  public final long fileSize;
  public final String key;
  public long downloadedBytes = 0;
  public DownloadState state = DownloadState.PENDING;
  public boolean completed = false;
  public boolean paused = false;
  public String sourceUrl;
  public String savePath;
  public ItemViewHolder viewHolder;

  public DownloadItem(String key, String fileName, long fileSize) {
    this.key = key;
    this.fileName = fileName;
    this.fileSize = fileSize;
  }

  /**
   * A completed item shows the finished icon whatever its state. Only RUNNING shows the progress
   * bar, and every other state shows the ready icon. The RUNNING branch goes through
   * updateProgress, so this redraw also notifies DownloadCenter.
   */
  private void updateView(ItemViewHolder viewHolder) {
    if (completed) {
      viewHolder.stateIcon.setVisibility(View.VISIBLE);
      viewHolder.progressBar.setVisibility(View.GONE);
      viewHolder.stateIcon.setImageResource(R.drawable.dr_download_complete);
    } else if (state == DownloadState.RUNNING) {
      viewHolder.stateIcon.setVisibility(View.GONE);
      viewHolder.progressBar.setVisibility(View.VISIBLE);
      updateProgress(downloadedBytes);
    } else {
      viewHolder.stateIcon.setVisibility(View.VISIBLE);
      viewHolder.progressBar.setVisibility(View.GONE);
      viewHolder.stateIcon.setImageResource(R.drawable.dr_download_ready);
    }
  }

  @Override
  public int compareTo(DownloadItem another) {
    // If either key is null the two items compare as equal. Otherwise keys are ordered
    // case-insensitively.
    if (key == null || another.key == null) {
      return 0;
    }

    return key.compareToIgnoreCase(another.key);
  }

  public void pauseDownload() {

    markPaused();
  }

  /**
   * The byte count is stored and DownloadCenter is notified even when no view is bound. The bar is
   * drawn only while a holder is bound, its activity is not destroyed and the state is RUNNING.
   * Example: 512 of 2048 bytes gives 25.0. A zero fileSize gives 0 instead of dividing by zero.
   */
  public void updateProgress(long progress) {
    downloadedBytes = progress;
    DownloadCenter.getInstance().notifyProgress();
    final ItemViewHolder viewHolder = this.viewHolder;
    if (viewHolder != null && !viewHolder.activity.isDestroyed() && this.state == DownloadState.RUNNING) {

      float progressPercent =
          fileSize == 0 ? 0 : ((float) downloadedBytes * 100) / (float) (fileSize);
      viewHolder.progressBar.setProgress(progressPercent);
    }
  }

  public void bindViewHolder(@NonNull ItemViewHolder viewHolder) {
    this.viewHolder = viewHolder;
    refreshView();
  }

  /**
   * Redraws and notifies only on an actual change, so repeated calls with the same value do
   * nothing.
   */
  public void setPaused(boolean paused) {
    if (this.paused != paused) {
      this.paused = paused;
      refreshView();
      DownloadCenter.getInstance().notifyProgress();
    }
  }

  public void setCompleted(boolean completed) {
    if (this.completed != completed) {
      this.completed = completed;
      refreshView();
      DownloadCenter.getInstance().notifyProgress();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    DownloadItem another = (DownloadItem) obj;
    if (key == null) {
      if (another.key != null) return false;
    } else if (!key.equals(another.key)) return false;
    return true;
  }

  public void refreshView() {
    // Copying the field to a local keeps the runnable on the holder bound at call time, even if
    // the field is rebound before it runs. Going through runOnUiThread lets this be called from
    // any thread.
    final ItemViewHolder viewHolder = this.viewHolder;
    if (viewHolder == null || viewHolder.activity.isDestroyed()) {
      return;
    }
    viewHolder.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateView(viewHolder);
      }
    });
  }

  public void markPaused() {
    // A download already in SUCCESS keeps that state and is not marked paused.
    if (state != DownloadState.SUCCESS) {
      state = DownloadState.PAUSE;
      setPaused(true);
    }
  }

  @Override
  public int hashCode() {
    if (key != null) {
      return key.hashCode();
    }
    return super.hashCode();
  }

  public enum DownloadState {
    PENDING,
    PAUSE,
    RUNNING,
    SUCCESS
  }

  public static class ItemViewHolder {
    final ImageView stateIcon;
    final CBProgressBar progressBar;
    final Activity activity;

    public ItemViewHolder(Activity activity, ImageView stateIcon, CBProgressBar progressBar) {
      this.activity = activity;
      this.stateIcon = stateIcon;
      this.progressBar = progressBar;
    }
  }
}
