/*
 * Watches package add and remove broadcasts, reloads OPPackageHelper's shared package list after a
 * short delay, and tells an optional listener. register must come before unregister, because
 * Context.unregisterReceiver throws for a receiver that is not registered.
 */
package com.ixlalor.filemanager.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * 安装包监听器<br>
 * 用来监听安装包的变化，维护安装包列表
 *
 */
public class InstallPakageController {

    private final Context mContext;
    private final BroadcastReceiver mReceiver;

    public InstallPakageController(Context context, Handler handler, PackageChangedListener listener) {
        mContext = context;
        mHandler = handler;
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the reload is delayed. onChanged runs at once, while
                // OPPackageHelper.refresh runs about 100 ms later on the handler.
                refreshInstalledPackages();

                if(listener!=null){
                    listener.onChanged();
                }
            }
        };
    }

    /**
     * 启动安装包监听器
     */
    public void register(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: data URI, so the filter matches them only once this
        // scheme is added.
        intentFilter.addDataScheme("package");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 关闭安装包监听器
     */
    public void unregister(){
        mContext.unregisterReceiver(mReceiver);
    }

    // Refresh
    public void refreshInstalledPackages() {
        // Removing the pending runnable before posting it again merges bursts of broadcasts. For
        // example, three broadcasts within 100 ms lead to one reload.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 100L);
    }

    private final Handler mHandler;
    /**
     * Runs on the thread of the Handler passed to the constructor.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            OPPackageHelper.refresh(mContext);
        }
    };

    public interface PackageChangedListener{
        void onChanged();
    }

}
