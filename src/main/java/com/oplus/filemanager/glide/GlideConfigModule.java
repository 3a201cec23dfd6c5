package com.oplus.filemanager.glide;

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

import transform.DrmFileModel;
import transform.DrmFileModelLoaderFactory;
import transform.GlideBuilderSetting;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import m2.j_2;

import n2.f_2;
import n2.g_2;
import n2.i_2;

public class GlideConfigModule extends AppGlideModule {
    private static final int DISK_CACHE_SIZE_BYTES = 209715200;
    private static final double MEMORY_CACHE_RATIO = 0.7d;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 209715200 bytes is 200 * 1024 * 1024, which is 200 MiB. This is the same value as
        // DISK_CACHE_SIZE_BYTES.
        builder.d(new f_2(context, 209715200L));
        i_2 calculator = new i_2.a_2(context).b(1.0f).a();
        // The reported size is scaled to 70% and truncated to long. For example, 100000000 becomes
        // 70000000.
        builder.e(new g_2((long) (calculator.d() * MEMORY_CACHE_RATIO)));
        // Uses the same 0.7 scaling and truncation, applied to the calculator's other size.
        builder.b(new j_2((long) (calculator.b() * MEMORY_CACHE_RATIO)));
        builder.c(new GlideBuilderSetting());
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.d(DrmFileModel.class, InputStream.class, new DrmFileModelLoaderFactory());
        registry.d(DocThumbnail.class, Bitmap.class, new DocThumbnailLoaderFactory(context));
        // Decoders are tried bucket by bucket in this order. The audio bucket therefore comes
        // after Glide's Animation, Bitmap and BitmapDrawable buckets, and it must be listed for
        // its decoders to be ordered.
        registry.setResourceDecoderBucketPriorityList(Arrays.asList("Animation", "Bitmap", "BitmapDrawable", "bucket_audio_file_result"));
        registry.e("bucket_audio_file_result", AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultByteArrayResourceDecoder());
        registry.b(AudioThumbnailResultByteArrayResource.class, new AudioThumbnailResultByteArrayResourceEncoder());
        // Both File and AudioThumbnailNew lead to AudioThumbnailResultByteArray. The transcoder
        // below then turns that into AudioThumbnailResult.
        registry.d(File.class, AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayFactory());
        registry.a(AudioThumbnailResultByteArray.class, new AudioThumbnailResultByteArrayEncoder());
        registry.d(AudioThumbnailNew.class, AudioThumbnailResultByteArray.class, new AudioThumbnailLoaderFactory());
        registry.q(AudioThumbnailResultByteArray.class, AudioThumbnailResult.class, new AudioThumbnailResultTranscoder());
        registry.d(AppIconThumbnail.class, Bitmap.class, new AppIconThumbnailLoaderFactory());
        registry.a(Bitmap.class, new SourceBitmapEncoder());
    }
}
