package app.thumbnail;

import android.graphics.Bitmap;

/**
 * Each callback carries the tag so the caller can match the result to its view.
 */
public interface BitmapCallback {
    /**
     * 图像异步加载成功后回调
     * @param tag 图像加载tag
     * @param thumbnail 加载的图像bitmap
     */
    public void onBitmapLoaded(final String tag, final Bitmap thumbnail);

    /**
     * 图像异步加载失败后回调
     * @param tag 图像加载tag
     * @param error 错误消息
     */
    public void onError(final String tag, String error);
}
