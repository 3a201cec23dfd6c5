/*
 * Glide file loader factory that produces byte arrays from files through an AudioThumbnailDecoder;
 * the Keep annotation keeps shrinkers from removing or renaming it.
 */
package com.velvatra.thumbnail.audio;

import androidx.annotation.Keep;

import com.velvatra.thumbnail.audio.AudioThumbnailCompanion;
import com.velvatra.thumbnail.audio.AudioThumbnailDecoder;
import com.bumptech.glide.load.model.FileLoader;

@Keep
public final class AudioThumbnailResultByteArrayFactory extends FileLoader.Factory<byte[]> {

    private static final String TAG = "AudioThumbnailResultByteArrayFactory";

    public static final AudioThumbnailCompanion Companion = new AudioThumbnailCompanion();

    public AudioThumbnailResultByteArrayFactory() {
        super(new AudioThumbnailDecoder());
    }
}
