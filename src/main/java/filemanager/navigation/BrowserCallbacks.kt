package filemanager.navigation

import android.app.Activity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment

/**
 * 浏览器导航回调接口
 * 用于将 Fragment/Activity 特定的逻辑抽象出来
 */
interface BrowserCallbacks {
    
    /**
     * 获取指定 Activity 的 Fragment
     */
    fun getFragment(activity: Activity): Fragment?
    
    /**
     * 判断是否是存储 Activity
     */
    fun isStorageFragment(activity: Activity): Boolean = false
    
    /**
     * 判断是否是最近文件 Activity
     */
    fun isRecentFragment(activity: Activity): Boolean = false
    
    /**
     * 判断是否是 ParentChild Activity
     */
    fun isParentChildActivity(activity: Activity): Boolean = false
    
    /**
     * 处理侧边导航点击事件
     */
    fun onSideNavigationClicked(fragment: Fragment, isModeChange: Boolean): Boolean
    
    /**
     * 处理导航项选择事件
     */
    fun onNavigationItemSelected(fragment: Fragment, item: MenuItem): Boolean
    
    /**
     * 返回到顶部
     */
    fun backToTop(fragment: Fragment)
    
    /**
     * 处理返回键
     */
    fun pressBack(fragment: Fragment): Boolean
    
    /**
     * 加载数据
     */
    fun onResumeLoadData(fragment: Fragment)
    
    /**
     * 退出选择模式
     */
    fun exitSelectionMode(fragment: Fragment)
    
    /**
     * 获取当前路径
     */
    fun getCurrentPath(fragment: Fragment): String?
    
    /**
     * 设置当前文件路径
     */
    fun setCurrentFilePath(fragment: Fragment, path: String?)
    
    /**
     * 设置是否是半屏模式
     */
    fun setIsHalfScreen(fragment: Fragment, rightMode: Int, isHalfScreen: Boolean)
    
    /**
     * 处理权限成功回调
     */
    fun permissionSuccess(fragment: Fragment)
    
    /**
     * 处理 SelectPath Activity 的结果
     */
    fun fromSelectPathResult(fragment: Fragment, requestCode: Int, selectPathList: List<*>?)
    
    /**
     * 处理菜单项选择
     */
    fun onMenuItemSelected(fragment: Fragment, item: MenuItem): Boolean
    
    /**
     * 创建选项菜单
     */
    fun onCreateOptionsMenu(fragment: Fragment, menu: Menu, inflater: MenuInflater)
}
