// Stand-in for the TBL player (the device maker's media player library, not served by a registry):
// the player interface the preview pane's audio/video players drive, with the members they call.
// TBLPlayerManager.createPlayer gives an implementation over android.media.MediaPlayer.
package com.oplus.tblplayer;

import android.net.Uri;
import android.view.Surface;

public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer player, int errorType, int errorCode, String extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer player, int width, int height);
    }

    void setDataSource(Uri uri);

    void setLooping(boolean looping);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setSurface(Surface surface);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    /** Moves to [positionMs]; [previewMode] asks for a fast (nearest key frame) seek. */
    void seekTo(long positionMs, boolean previewMode);

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    void setVolume(float volume);

    float getVolume();
}
