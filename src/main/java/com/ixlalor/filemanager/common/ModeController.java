/*
 * Holds the current screen mode and pushes each real change to the registered listeners,
 * synchronously and in registration order. The Mode values map to fixed int indices through
 * getModeIndex. ModeListenerBase lets a listener hold its owner weakly and report through isActive
 * whether that owner still exists. Because the listener list is copy-on-write, a listener may add
 * or remove listeners while it is being notified.
 */
package com.ixlalor.filemanager.common;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 模式控制器<br>
 * 控制当前模式，模式的切换会通知到监听器
 *
 */
public final class ModeController {

    /**
     * 希望监听模式变化的，需要实现的监听接口
     *
     */
    public interface ModeListener{
        /**
         * 模式修改接口
         * @param oMode 当前模式
         */
        public void changedMode(Mode oMode);
        /**
         * 是否活动中
         * @return true:是<br>false:非
         */
        public boolean isActive();
    }

    /**
     * 模式监听器基类
     *
     * @param <T>
     */
    public static abstract class ModeListenerBase<T> implements ModeListener{
        /**
         * The owner is held weakly so that a registered listener does not keep its owner reachable
         * on its own.
         */
        private WeakReference<T> mOwner;

        public ModeListenerBase(T owner){
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public boolean isActive() {
            return mOwner.get() != null;
        }

        protected T getOwner(){
            return mOwner.get();
        }
    }

    public enum Mode{
        /**
         * 无模式，非有效模式，默认初始化模式
         */
        NONE,
        /**
         * 普通列表模式
         */
        Normal,
        /**
         * 搜索模式
         */
        Search,
        /**
         * 编辑模式
         */
        Editor,
        /**
         * 复制文件模式
         */
        Copy,
        /**
         * 裁剪文件模式
         */
        Crop,
        /**
         * 解压文件模式
         */
        UnZip,
        /**
         * 移动到安全文件夹模式
         */
        MoveSafe,
        /***
         *新建文件
         */
        CreateFile,
    }

    /**
     * The indices follow the enum's declaration order, from NONE = 0 to CreateFile = 8.
     */
    public final static int NONE_INDEX = 0;

    public final static int NORMAL_INDEX = 1;

    public final static int SEARCH_INDEX = 2;

    public final static int EDITOR_INDEX = 3;

    public static final int COPY_INDEX = 4;

    public static final int CROP_INDEX = 5;

    public static final int UNZIP_INDEX = 6;

    public static final int MOVESAFE_INDEX = 7;

    public static final int CREATE_INDEX = 8;


    /**
     * Iteration runs over a snapshot, so changes made during notifyChanges do not throw. add does
     * not reject duplicates, and a listener added twice is notified twice.
     */
    private final CopyOnWriteArrayList<ModeListener> mListeners = new CopyOnWriteArrayList<>();
    private Mode mMode = Mode.NONE;


    public void addListener(final ModeListener listener){
        mListeners.add(listener);
    }

    public void removeListener(final ModeListener listener){
        // Removes only the first occurrence of a listener that was added more than once.
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
    }

    public void setMode(final Mode mode){
        // Setting the mode that is already current does nothing and sends no notification.
        if(mMode==null || mMode!=mode){
            mMode = mode;
            notifyChanges();
        }
    }

    public Mode getMode(){
        return mMode;
    }

    public int getModeIndex() {
       // Every constant has a case. The trailing return is still needed, because Java requires a
       // return after a switch over an enum.
       switch (mMode){
           case NONE:
               return NONE_INDEX;
           case Normal:
               return NORMAL_INDEX;
           case Search:
               return SEARCH_INDEX;
           case Editor:
               return EDITOR_INDEX;
           case Copy:
               return COPY_INDEX;
           case Crop:
               return CROP_INDEX;
           case UnZip:
               return UNZIP_INDEX;
           case MoveSafe:
               return MOVESAFE_INDEX;
           case CreateFile:
               return CREATE_INDEX;
       }
        return NONE_INDEX;
    }

    private void notifyChanges(){
        // changedMode runs on the caller's thread before setMode returns.
        for(ModeListener listener:mListeners){
            listener.changedMode(mMode);
        }
    }

}
