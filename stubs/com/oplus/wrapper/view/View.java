package com.oplus.wrapper.view;

/**
 * Stand-in for the vendor SDK's com.oplus.wrapper.view.View, which can't be had: a wrapper
 * around a view that reaches its window's root view.
 */
public class View {
    private final android.view.View mView;

    public View(android.view.View view) {
        mView = view;
    }

    /** The view's window root, or null while the view is not attached. */
    public ViewRootImpl getViewRootImpl() {
        return mView.isAttachedToWindow() ? new ViewRootImpl(mView.getRootView()) : null;
    }

    /** The root of a window's view tree. */
    public static class ViewRootImpl {
        private final android.view.View mRootView;

        ViewRootImpl(android.view.View rootView) {
            mRootView = rootView;
        }

        public android.view.View getView() {
            return mRootView;
        }
    }
}
