/*
 * Configures Glide for the app: applyOptions sizes the disk cache, memory cache and bitmap pool
 * and sets default request options, and registerComponents adds custom model loaders, decoders,
 * encoders and a transcoder. The audio thumbnail path runs from a File or AudioThumbnailNew model
 * through loaders that yield AudioThumbnailResultByteArray. That result is then decoded or
 * transcoded into AudioThumbnailResult. DRM, document and app-icon models get their own loaders,
 * producing InputStream or Bitmap data.
 */
package com.oplus.filemanager.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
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

public class GlideConfigModule extends AppGlideModule {
    private static final int DISK_CACHE_SIZE_BYTES = 209715200;
    /**
     * Scale factor applied to both the calculated memory cache size and the bitmap pool size.
     */
    private static final double MEMORY_CACHE_RATIO = 0.7d;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache is capped at 209715200 bytes, which is 200 MiB, in the app's internal cache
        // directory.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 209715200L));
        // Memory budget is based on one screen's worth of pixels rather than Glide's default
        // screen count.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).setMemoryCacheScreens(1.0f).build();
        // The cast truncates, so a calculated 10,000,001-byte cache becomes 7,000,000 bytes at the
        // 0.7 ratio.
        builder.setMemoryCache(new LruResourceCache((long) (calculator.getMemoryCacheSize() * MEMORY_CACHE_RATIO)));
        builder.setBitmapPool(new LruBitmapPool((long) (calculator.getBitmapPoolSize() * MEMORY_CACHE_RATIO)));
        // These request options become the defaults for every request unless a request overrides
        // them.
        builder.setDefaultRequestOptions(new GlideBuilderSetting());
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Calling super first keeps the base registration; each append below adds after Glide's
        // built-in entries, so those are tried first for the same types.
        super.registerComponents(context, glide, registry);
        // Lets a DrmFileModel be loaded as an InputStream, which Glide's stream decoders can then
        // handle.
        registry.append(DrmFileModel.class, InputStream.class, new DrmFileModelLoaderFactory());
        registry.append(DocThumbnail.class, Bitmap.class, (ModelLoaderFactory) new DocThumbnailLoaderFactory(context));
        // Orders decoder buckets so the custom audio bucket is tried after the animation and
        // bitmap buckets.
        registry.setResourceDecoderBucketPriorityList(Arrays.asList("Animation", "Bitmap", "BitmapDrawable", "bucket_audio_file_result"));
        // Places the audio decoder in the named bucket, matching the priority list set just above.
        registry.append("bucket_audio_file_result", AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultByteArrayResourceDecoder());
        // The double cast only adapts the encoder's generic type to the registry's signature.
        registry.append(AudioThumbnailResultByteArrayResource.class, (ResourceEncoder<AudioThumbnailResultByteArrayResource>) (ResourceEncoder) new AudioThumbnailResultByteArrayResourceEncoder());
        // Lets a plain File model produce audio thumbnail bytes.
        registry.append(File.class, AudioThumbnailResultByteArray.class, (ModelLoaderFactory) new AudioThumbnailResultByteArrayFactory());
        registry.append(AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayEncoder());
        registry.append(AudioThumbnailNew.class, AudioThumbnailResultByteArray.class, new AudioThumbnailLoaderFactory());
        // The transcoder converts the byte-array result into AudioThumbnailResult when a request
        // asks for that type.
        registry.register(AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultTranscoder());
        registry.append(AppIconThumbnail.class, Bitmap.class, new AppIconThumbnailLoaderFactory());
        // Bitmaps are written to the cache through SourceBitmapEncoder.
        registry.append(Bitmap.class, new SourceBitmapEncoder());
    }
}
