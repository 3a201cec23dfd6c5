package com.velvatra.common.imageloader.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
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

import i6.b_2;
import i6.d_2;
import i6.h_2;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import s1.j_2;

import t1.f_2;
import t1.g_2;
import t1.i_2;

public class GlideConfigModule extends AppGlideModule {


    /**
     * Share of each computed size that is actually granted. For example, 0.7 × 100,000,000 gives
     * 70,000,000, and the cast to long drops any fraction.
     */
    private static final double MEMORY_CACHE_RATIO = 0.7;

    /**
     * 200 × 1024 × 1024 is 209,715,200 bytes, which is below Integer.MAX_VALUE, so the int product
     * does not overflow.
     */
    private static final int DISK_CACHE_SIZE_BYTES = 200 * 1024 * 1024;

    @Override
    public void registerComponents(Context context, Glide glide,
            Registry registry) {
        // Base registration runs before the entries added below.
        super.registerComponents(context, glide, registry);
        //register new loaders
        registry.b(b_2.class, InputStream.class, new d_2());
        registry.b(DocThumbnail.class, Bitmap.class, new DocThumbnailLoaderFactory(context));
        // The audio decoder below is registered under "bucket_audio_file_result", so that literal
        // must match this entry character for character.
        registry.r(Arrays.asList("Animation", "Bitmap", "BitmapDrawable", "bucket_audio_file_result"));
        registry.e("bucket_audio_file_result", AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultByteArrayResourceDecoder());
        registry.d(AudioThumbnailResultByteArrayResource.class, new AudioThumbnailResultByteArrayResourceEncoder());
        registry.b(File.class, AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayFactory());
        registry.c(AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayEncoder());

        registry.b(AudioThumbnailNew.class, AudioThumbnailResultByteArray.class, new AudioThumbnailLoaderFactory());
        registry.q(AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultTranscoder());

        registry.b(AppIconThumbnail.class, Bitmap.class, new AppIconThumbnailLoaderFactory());
        registry.c(Bitmap.class, new SourceBitmapEncoder());
    }

    @Override
    public void applyOptions(Context context,
            GlideBuilder builder) {
        builder.d(new f_2(context, DISK_CACHE_SIZE_BYTES));
        /*
            Calculate according to memory
         */
        final i_2 calculator = new i_2.a_2(context)
                .b(1).a();
        //memory
        final long maxMemoryLimit = ((long) (MEMORY_CACHE_RATIO * calculator.d()));
        builder.e(new g_2(maxMemoryLimit));
        //bitmap pool
        final long bitmapCacheMemoryLimit = (long) (MEMORY_CACHE_RATIO * calculator.b());
        builder.b(new j_2(bitmapCacheMemoryLimit));
        builder.c(new h_2());
    }

}
