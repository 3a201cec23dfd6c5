/*
 * A Glide app module that registers custom model loaders, decoders, encoders and a transcoder for
 * DRM files and for document, audio and app-icon thumbnails, and that sizes Glide's disk, memory
 * and bitmap-pool caches. The @GlideModule annotation lets Glide's annotation processor find it.
 * Glide applies applyOptions while it is being built, and runs registerComponents afterwards. For
 * audio, File or AudioThumbnailNew models load into AudioThumbnailResultByteArray. That result is
 * decoded in its own bucket or transcoded into AudioThumbnailResult, and encoded for the disk
 * cache.
 */
package com.velvatra.common.imageloader.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.velvatra.thumbnail.SourceBitmapEncoder;
import com.velvatra.thumbnail.appicon.AppIconThumbnail;
import com.velvatra.thumbnail.appicon.AppIconThumbnailLoaderFactory;
import com.velvatra.thumbnail.audio.AudioThumbnailLoaderFactory;
import com.velvatra.thumbnail.audio.AudioThumbnailNew;
import com.velvatra.thumbnail.audio.AudioThumbnailResult;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArray;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArrayEncoder;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArrayFactory;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArrayResource;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArrayResourceDecoder;
import com.velvatra.thumbnail.audio.AudioThumbnailResultByteArrayResourceEncoder;
import com.velvatra.thumbnail.audio.AudioThumbnailResultTranscoder;
import com.velvatra.thumbnail.doc.DocThumbnail;
import com.velvatra.thumbnail.doc.DocThumbnailLoaderFactory;

import transform.DrmFileModel;
import transform.DrmFileModelLoaderFactory;
import transform.GlideBuilderSetting;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

@GlideModule
public class GlideConfigModule extends AppGlideModule {


    /**
     * Applied to both the calculator's memory cache size and its bitmap pool size, keeping 70% of
     * each.
     */
    private static final double MEMORY_CACHE_RATIO = 0.7;

    /**
     * 200 MiB, which is 209,715,200 bytes, stored in the app's internal cache directory.
     */
    private static final int DISK_CACHE_SIZE_BYTES = 200 * 1024 * 1024;

    @Override
    public void registerComponents(Context context, Glide glide,
            Registry registry) {
        // Runs the base registrations before the custom ones are appended.
        super.registerComponents(context, glide, registry);
        //register new loaders
        registry.append(DrmFileModel.class, InputStream.class, new DrmFileModelLoaderFactory());
        registry.append(DocThumbnail.class, Bitmap.class, (ModelLoaderFactory) new DocThumbnailLoaderFactory(context));
        // Decoders in earlier buckets are tried first, so listing the audio bucket last puts it
        // after the standard Animation and Bitmap buckets.
        registry.setResourceDecoderBucketPriorityList(Arrays.asList("Animation", "Bitmap", "BitmapDrawable", "bucket_audio_file_result"));
        registry.append("bucket_audio_file_result", AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultByteArrayResourceDecoder());
        // The cast through the raw ResourceEncoder type only satisfies the generic signature of
        // append.
        registry.append(AudioThumbnailResultByteArrayResource.class, (ResourceEncoder<AudioThumbnailResultByteArrayResource>) (ResourceEncoder) new AudioThumbnailResultByteArrayResourceEncoder());
        // append places this after Glide's built-in loaders for File, so those are consulted first
        // for File models.
        registry.append(File.class, AudioThumbnailResultByteArray.class, (ModelLoaderFactory) new AudioThumbnailResultByteArrayFactory());
        registry.append(AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayEncoder());

        registry.append(AudioThumbnailNew.class, AudioThumbnailResultByteArray.class, new AudioThumbnailLoaderFactory());
        // Transcoders are added with register; this one turns the loaded byte-array result into
        // the AudioThumbnailResult that requests ask for.
        registry.register(AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultTranscoder());

        registry.append(AppIconThumbnail.class, Bitmap.class, new AppIconThumbnailLoaderFactory());
        // Appended, so it follows any encoder already registered for Bitmap.
        registry.append(Bitmap.class, new SourceBitmapEncoder());
    }

    @Override
    public void applyOptions(Context context,
            GlideBuilder builder) {
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE_BYTES));
        /*
            Calculate according to memory
         */
        final MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(1).build();
        //memory
        final long maxMemoryLimit = ((long) (MEMORY_CACHE_RATIO * calculator.getMemoryCacheSize()));
        // Sized to one screen's worth of images (setMemoryCacheScreens(1)) times 0.7; a calculated
        // size of 10,000,000 bytes gives a limit of 7,000,000.
        builder.setMemoryCache(new LruResourceCache(maxMemoryLimit));
        //bitmap pool
        final long bitmapCacheMemoryLimit = (long) (MEMORY_CACHE_RATIO * calculator.getBitmapPoolSize());
        // The bitmap pool is scaled by the same 0.7 ratio as the memory cache.
        builder.setBitmapPool(new LruBitmapPool(bitmapCacheMemoryLimit));
        // These options become the defaults for every request made through this Glide instance.
        builder.setDefaultRequestOptions(new GlideBuilderSetting());
    }

}
