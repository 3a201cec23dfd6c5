/*
 * A static cache of the device's installed packages, taken from PackageManager. It is used to
 * check whether an APK file's package is installed and to get an app's icon. refresh empties the
 * cache and then reloads it. Before the first load, isApkInstall returns 0 and getApkIcon returns
 * null.
 */
package com.ixlalor.filemanager.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.util.List;

public class OPPackageHelper {
	/**
	 * Static and shared by all callers. It stays null until getInstalledApkList first runs.
	 */
	public static List<PackageInfo> mPakageinfos;

	//获取已安装的应用程序信息，包括已卸载的，但没有清除数据的。
	public static void getInstalledApkList(Context context) {
		PackageManager pm = context.getPackageManager();
		// GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but still have
		// their data kept.
		mPakageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
	}
	public static void refresh(Context context) {
		// The old list is emptied first, and then the field is pointed at the newly fetched list.
		clear();
		getInstalledApkList(context);
	}
	/**
	 * 判断对应的apk是否已安装
	 * @param   context 上下文
	 * @param   absApkPath apk文件路径
	 * @return  1 已安装； 0 未安装
	 */
	public static int isApkInstall(Context context, String absApkPath){
		PackageManager pm  = context.getPackageManager();
		// Reads the package name from the archive file itself. A file that cannot be parsed gives
		// null and therefore 0. Only the package name is compared, not the version.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(absApkPath, PackageManager.GET_ACTIVITIES);
		if(packageInfo != null){
			String packageName = packageInfo.packageName;			
			if(mPakageinfos != null){
				for(PackageInfo info:mPakageinfos){			
					if(packageName.equals(info.packageName)){
						return 1;
					}		
				}
			}
		}		
		return 0;
	}

	/**
	 * 获取对应的应用程序图标
	 * @param   context 上下文
	 * @param   packageName 包名
	 * @return  icon bitmap
	 */
	public static Bitmap getApkIcon(Context context, String packageName){
		Bitmap icon = null;	

		if(mPakageinfos != null){
			for (PackageInfo info : mPakageinfos) {
				// The loop does not stop at a match, so if a name appears more than once the last
				// match sets the icon. For Drawable types other than the two below, icon stays
				// null.
				if(packageName != null && packageName.equals(info.packageName)){
					Drawable drawable = info.applicationInfo.loadIcon(context.getPackageManager());
					if (drawable != null) { 
						if (drawable instanceof BitmapDrawable) {
							icon = ((BitmapDrawable) drawable).getBitmap();
						} else if (drawable instanceof NinePatchDrawable) {
							// The nine-patch is drawn at its intrinsic size into a new bitmap.
							// Non-opaque drawables use ARGB_8888 at 4 bytes per pixel, and opaque
							// ones use RGB_565 at 2. For example, a 48x48 icon takes 9216 or 4608
							// bytes.
							Bitmap bitmap = Bitmap.createBitmap(
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight(),
									drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bitmap);
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
							drawable.draw(canvas);
							icon = bitmap;
						}
					}
				}
			}	
		}		
		return icon;
	}
	/**
	 * 清空数据
	 */
	public static void clear() {
		if(mPakageinfos != null)
			mPakageinfos.clear();
	}
}
