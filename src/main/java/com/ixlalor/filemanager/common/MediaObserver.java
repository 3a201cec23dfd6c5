/*
 * A ContentObserver that forwards every media change to one listener, ignoring selfChange and the
 * changed Uri.
 */
package com.ixlalor.filemanager.common;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * 媒体库内容变化监听器<br>
 * 监听媒体库内容的变化
 *
 */
public class MediaObserver extends ContentObserver {

    private final OnChangeListener mListener;

    public MediaObserver(Handler handler, OnChangeListener listener) {
        super(handler);
        mListener = listener;
    }
    
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // mListener is called without a null check, so the constructor must be given a non-null
        // listener.
        mListener.onChange();
    }

    /**
     * 媒体库变化回调接口
     *
     */
    public interface OnChangeListener{
        /**
         * 媒体库变化回调
         */
        public void onChange();
    }

}
