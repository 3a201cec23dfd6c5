/*
 * Combines three refresh triggers and sends each to a RefreshListener. A custom broadcast action
 * and changes to the media and download content URIs lead to onRefreshFiles. A change under a
 * document provider's roots URI leads to onRefreshRoots for that authority, followed by
 * onRefreshFiles. register and unregister add and remove all three, and they must be called as a
 * pair.
 */
package com.ixlalor.filemanager.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;

import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil;

import java.lang.ref.WeakReference;

/**
 * 主要监听刷新相关逻辑<br>
 * 监听媒体库内容变化的相关逻辑，或者监听设置文三方网盘的逻辑；<br>
 * 主要处理监听逻辑和判断是否需要刷新，如果需要就回调到外部实现具体刷新逻辑
 *
 */
public class RefreshController {

    private final Context mContext;
    private final RefreshListener mRefreshListener;
    private final Handler mHandler;
    private ContentObserver mFileObserver;
    private ContentObserver mRootObserver;
    /**
     * Created along with the controller. Its WeakReference means that the receiver, once
     * registered with the Context, does not keep the controller reachable.
     */
    private SettingReceiver mSettingReceiver = new SettingReceiver(this);

    /**
     * 允许对该控制器进行相关的刷新逻辑回调监听
     *
     */
    public interface RefreshListener{
        /**
         * 刷新文件回调接口
         */
        void onRefreshFiles();
        /**
         * 刷新三方网盘信息
         * @param authority 三方网盘对应的authority
         */
        void onRefreshRoots(String authority);
    }

    private static class SettingReceiver extends BroadcastReceiver {

        private final WeakReference<RefreshController> mReference;

        public SettingReceiver(RefreshController controller){
            mReference = new WeakReference<>(controller);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RefreshController controller = mReference.get();
            // If the controller has already been collected, the broadcast is dropped.
            if(controller!=null){
                controller.startRefreshFiles();
            }
        }
    }

    private class RootObserver extends ContentObserver{

        public RootObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange,  Uri uri) {
            // Compares the authority of the changed Uri with each known provider authority. A
            // match refreshes that provider's roots and then the files.
            for(String authority : DocumentProviderUtil.sAuthoritys){
                if(authority.equals(uri.getAuthority())){
                    if(mRefreshListener!=null){
                        startRefreshRoots(authority);
                        startRefreshFiles();
                    }
                }
            }
        }
    }

    public RefreshController(Context context, Handler handler, RefreshListener refreshListener) {
        mContext = context;
        mHandler = handler;
        mRefreshListener = refreshListener;
        // Both observers are built with mHandler, so their onChange callbacks are delivered on
        // that handler's thread.
        init(context);
    }

    private void init(Context context){

        // One observer is shared by all five media and download URIs, so a change at any of them
        // leads to the same file refresh.
        mFileObserver = new MediaObserver(mHandler, new MediaObserver.OnChangeListener() {
            @Override
            public void onChange() {
                startRefreshFiles();
            }
        });

        mRootObserver = new RootObserver(mHandler);
    }

    private void startRefreshFiles(){
        if(mRefreshListener!=null){
            mRefreshListener.onRefreshFiles();
        }
    }

    private void startRefreshRoots(String authority){
        if(mRefreshListener!=null){
            mRefreshListener.onRefreshRoots(authority);
        }
    }

    /**
     * 启动控制器
     */
    public void register(){
        // Each register step has a matching unregister step in unregister.
        registerSettingReceiver();
        registerDBObserver();
        registerRootObserver();
    }

    /**
     * 关闭控制器
     */
    public void unregister(){
        unregisterSettingReceiver();
        unregisterDBObserver();
        unregisterRootObserver();
    }

    private void registerRootObserver(){
        for(String authority : DocumentProviderUtil.sAuthoritys){
            // notifyForDescendants is true, so changes to URIs under each roots URI also reach
            // RootObserver.
            mContext.getContentResolver().registerContentObserver(DocumentsContract.buildRootsUri(authority),true,mRootObserver);
        }
    }

    private void unregisterRootObserver(){
        // A single unregister call removes the observer from every roots URI it was registered
        // for.
        mContext.getContentResolver().unregisterContentObserver(mRootObserver);
    }

    private void registerSettingReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("filemanager.refreshaction.broadcast");
        mContext.registerReceiver(mSettingReceiver,intentFilter);
    }

    private void unregisterSettingReceiver(){
        mContext.unregisterReceiver(mSettingReceiver);
    }


    private void registerDBObserver() {
        // The same observer is registered for all five URIs, with descendants included.
        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.All) , true, mFileObserver);
        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.Picture) , true, mFileObserver);
        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.Music) , true, mFileObserver);
        mContext.getContentResolver().registerContentObserver(FileCategoryUtil.getUriByType(FileCategoryUtil.FileCategory.Video) , true, mFileObserver);
        mContext.getContentResolver().registerContentObserver(DocumentProviderUtil.ALL_DOWNLOAD_URI,true,mFileObserver);
    }

    private void unregisterDBObserver() {
        // Removes mFileObserver from all five URIs at once.
        mContext.getContentResolver().unregisterContentObserver(mFileObserver);
    }
}
