/*
 * Tracks the current directory, keeps a stack of visited paths and notifies listeners when the
 * path changes. Going to a path that is already on the stack pops back to it, and going to a new
 * path pushes it. Listeners can hold their owner weakly through PathListenerBase.
 */
package com.ixlalor.filemanager.common;

import com.ixlalor.filemanager.model.OPPath;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 路径控制器<br>
 * 控制当前路径变化，并监听当前路径的切换
 *
 */
public final class PathController {

    public static abstract class PathListenerBase<T> implements PathListener{

        private WeakReference<T> mOwner;

        public PathListenerBase(T owner){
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

    public interface PathListener {
        void changedDirPath(OPPath oPath);
        boolean isActive();
    }

    private OPPath mCurrentPath;
    private final CopyOnWriteArrayList<PathListener> mListeners = new CopyOnWriteArrayList<>();
    private LinkedList<OPPath> mPathStack = new LinkedList<>();

    public void addListener(final PathListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(final PathListener listener) {
        if(mListeners.contains(listener)){
            mListeners.remove(listener);
        }
    }

    public void setPath(final OPPath path) {
        // A null path is ignored, and a path equal to the current one causes neither a stack
        // change nor a notification.
        if (mCurrentPath == null || !mCurrentPath.equals(path)) {
            if (path != null) {
                mCurrentPath = path;
                buildPathStack();
                notifyChanges();
            }
        }
    }

    private void buildPathStack(){
        // For example, after visiting A, then B, then C, the stack is [C, B, A] with the head
        // first. setPath(A) pops C and B and leaves [A]. The loop always ends, because contains
        // has shown that the path is present.
        if(mPathStack.contains(mCurrentPath)){
            do{

                if(mPathStack.getFirst().equals(mCurrentPath)){
                    break;
                }

                mPathStack.pop();
            }while(true);
        }else{
            // push adds at the head, so getFirst always returns the most recent path.
            mPathStack.push(mCurrentPath);
        }
    }

    public OPPath getPath() {
        return mCurrentPath;
    }

    public OPPath getParentPath(){
        return mCurrentPath != null ? mCurrentPath.mParent : null;
    }

    private void notifyChanges(){
        for(PathListener listener:mListeners){
            listener.changedDirPath(mCurrentPath);
        }
    }

    /**
     * Returns the live list, so changes made by callers alter the controller's stack.
     */
    public LinkedList<OPPath> getPathStack(){
        return mPathStack;
    }

    public void clearPathStack(){
        mPathStack.clear();
        // Once the current path is null, the next setPath with any non-null path always notifies.
        mCurrentPath = null;
    }
}
