// Stand-in for the TBL player's factory (the device maker's media player library, not served by a
// registry): creates players as an implementation over android.media.MediaPlayer.
package com.oplus.tblplayer;

import android.content.Context;

public final class TBLPlayerManager {
    private TBLPlayerManager() {
    }

    public static IMediaPlayer createPlayer(Context context) {
        return new MediaPlayerAdapter(context.getApplicationContext());
    }
}
