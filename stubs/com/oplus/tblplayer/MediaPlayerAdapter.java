// Stand-in for the TBL player (the device maker's media player library, not served by a registry):
// IMediaPlayer over android.media.MediaPlayer.
package com.oplus.tblplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

final class MediaPlayerAdapter implements IMediaPlayer {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_PREPARED = 6;
    private static final int STATE_ERROR = 7;

    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private int state = STATE_IDLE;
    private float volume = 1.0f;
    private OnErrorListener errorListener;

    MediaPlayerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void setDataSource(Uri uri) {
        try {
            player.setDataSource(context, uri);
        } catch (Exception e) {
            state = STATE_ERROR;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : mp -> {
            state = STATE_PREPARED;
            listener.onPrepared(this);
        });
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> {
            state = STATE_COMPLETED;
            if (listener != null) {
                listener.onCompletion(this);
            }
        });
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
        // The platform callback gives only two ints, so the extra string that reaches the listener
        // is always null on this path.
        player.setOnErrorListener((mp, what, extra) -> {
            state = STATE_ERROR;
            return listener != null && listener.onError(this, what, extra, null);
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void prepareAsync() {
        if (state == STATE_ERROR) {
            // The data source could not be set: reported as the player's error.
            if (errorListener != null) {
                errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, "setDataSource failed");
            }
            return;
        }
        state = STATE_PREPARING;
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        state = STATE_STARTED;
    }

    @Override
    public void pause() {
        // Pausing takes effect only from the started state; any other state leaves the platform
        // player and the state flag unchanged.
        if (state == STATE_STARTED) {
            player.pause();
            state = STATE_PAUSED;
        }
    }

    @Override
    public void stop() {
        if (state == STATE_STARTED || state == STATE_PAUSED || state == STATE_PREPARED || state == STATE_COMPLETED) {
            player.stop();
        }
        state = STATE_STOPPED;
    }

    @Override
    public void reset() {
        player.reset();
        state = STATE_IDLE;
    }

    @Override
    public void release() {
        player.release();
        state = STATE_IDLE;
    }

    @Override
    public void seekTo(long positionMs, boolean previewMode) {
        if (previewMode) {
            player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST_SYNC);
        } else {
            player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(positionMs, false);
    }

    @Override
    public long getCurrentPosition() {
        // Until the player is prepared this stub returns 0 without querying the platform player,
        // because the platform player does not allow that query in its idle or preparing states.
        return isReady() ? player.getCurrentPosition() : 0L;
    }

    @Override
    public long getDuration() {
        return isReady() ? player.getDuration() : 0L;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_STARTED;
    }

    @Override
    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    @Override
    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    private boolean isReady() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED || state == STATE_COMPLETED;
    }
}
