package com.velvatra.thumbnail.audio;

import androidx.annotation.Keep;

import com.velvatra.thumbnail.audio.AudioThumbnailCompanion;
import com.velvatra.thumbnail.audio.AudioThumbnailDecoder;
import loader.FileOpener;

@Keep
public final class AudioThumbnailResultByteArrayFactory extends FileOpener.Factory<byte[]> {

    private static final String TAG = "AudioThumbnailResultByteArrayFactory";

    public static final AudioThumbnailCompanion Companion = new AudioThumbnailCompanion();

    public AudioThumbnailResultByteArrayFactory() {
        super(new AudioThumbnailDecoder());
    }
}
