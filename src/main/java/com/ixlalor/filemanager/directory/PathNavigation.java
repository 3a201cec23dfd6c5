/*
 * Draws a breadcrumb bar for the PathController's path stack and lets the user jump to any entry
 * in it. On each path change the bar is rebuilt from the stack, from its last element down to
 * element 0, which is placed at the right end with the stronger colour, and then scrolled right. A
 * separate root view, visible only when more than one root exists, calls the UpdateRootListener to
 * go back to the volume list. In Editor mode every click listener is removed, and they come back
 * when the mode changes again.
 */
package com.ixlalor.filemanager.directory;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.ModeController;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.ColorUtil;

import java.io.File;
import java.util.LinkedList;

public class PathNavigation {

    public interface UpdateRootListener {
        void backToVolume();
    }

    private final Context mContext;
    private final PathController mPathController;
    private final LayoutInflater mInflater;
    private final MyClickListener mMyClickListener = new MyClickListener();
    private final ModeController mModeController;
    private HorizontalScrollView mScrollView;
    private LinearLayout mNavigationContainer;
    private TextView mRootView;
    /**
     * Supplies the label of root path items; createPathNavigationItem reads and may rewrite its
     * title, so it must be set before any root path is drawn.
     */
    private OPRootInfo mCurrentRoot = null;
    private int mRootCount = 0;
    private final UpdateRootListener mUpdateVolumeListener;

    public PathNavigation(Context context, ModeController modeController,
            PathController pathController, UpdateRootListener updateVolumeListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPathController = pathController;
        mModeController = modeController;
        mUpdateVolumeListener = updateVolumeListener;
    }

    public void setCurrentRoot(OPRootInfo root) {
        mCurrentRoot = root;
    }

    public OPRootInfo getCurrentRoot() {
        return mCurrentRoot;
    }

    public void initViews(View view) {
        mRootView = (TextView) view.findViewById(R.id.root_view);
        mScrollView = (HorizontalScrollView) view.findViewById(R.id.horizontal_scrollview);
        mNavigationContainer = (LinearLayout) view.findViewById(R.id.navigation_view);
        mRootView.setTextColor(
                ColorUtil.createColorById(mContext, R.color.list_text_base, 0x18));
    }

    /**
     * Call after initViews: wires the root view click and shows the view only when count is above
     * 1 (2 roots gives visible, 1 gives hidden).
     */
    public void initMore(int count) {
        mRootCount = count;
        setupMoreListener();
        updateRootView(count);
    }

    public void setupListener() {
        mPathController.addListener(new MyPathListener(this));
        mModeController.addListener(new MyModeChangedListener(this));
    }

    private void setupMoreListener() {
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateVolumeListener.backToVolume();
            }
        });
    }

    private void updateRootView(int count) {
        if (count > 1) {
            mRootView.setVisibility(View.VISIBLE);
        } else {
            mRootView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by every breadcrumb item; each item carries its own OPPath, and setting it on the
     * controller notifies listeners, which rebuilds the bar.
     */
    private class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PathNavigationItem item = (PathNavigationItem) v;
            mPathController.setPath(item.getPath());
        }
    }

    private static class MyPathListener
            extends PathController.PathListenerBase<PathNavigation> {

        public MyPathListener(PathNavigation owner) {
            super(owner);
        }

        @Override
        public void changedDirPath(OPPath newPath) {
            if (isActive()) {
                getOwner().changeDirPath(newPath);
            }
        }
    }

    private static class MyModeChangedListener
            extends ModeController.ModeListenerBase<PathNavigation> {

        public MyModeChangedListener(PathNavigation owner) {
            super(owner);
        }

        /**
         * Editor mode removes the root and breadcrumb clicks, so no tap changes the path while it
         * lasts; any other mode puts them back.
         */
        @Override
        public void changedMode(ModeController.Mode newMode) {
            if (isActive()) {
                if (newMode == ModeController.Mode.Editor) {
                    getOwner().clearListeners();
                } else {
                    getOwner().resetListeners();
                }
            }
        }
    }

    /**
     * Rebuilds rather than updates: all items are removed and one is created per stack entry, with
     * index 0 flagged as last.
     */
    private void changeDirPath(OPPath newPath) {
        mNavigationContainer.removeAllViews();
        LinkedList<OPPath> pathStack = mPathController.getPathStack();
        for (int i = pathStack.size() - 1; i >= 0; i--) {
            mNavigationContainer.addView(createPathNavigationItem(pathStack.get(i),i==0));
        }
        scrollToCurrentPath();
    }

    private void clearListeners() {
        mRootView.setOnClickListener(null);
        for (int i = 0; i < mNavigationContainer.getChildCount(); i++) {
            TextView item = (TextView) mNavigationContainer.getChildAt(i);
            item.setOnClickListener(null);
        }
    }

    private void resetListeners() {
        setupMoreListener();
        for (int i = 0; i < mNavigationContainer.getChildCount(); i++) {
            TextView item = (TextView) mNavigationContainer.getChildAt(i);
            item.setOnClickListener(mMyClickListener);
        }
    }

    /**
     * Posted so the scroll runs after the new items are laid out; scrolling fully right keeps the
     * last item in view.
     */
    private void scrollToCurrentPath() {
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Joins parts[1] to parts[last] under "/", skipping parts[0]; for example parts {"", "sdcard",
     * "a"} with last 2 gives /sdcard/a.
     */
    private File createFile(String[] parts, int last) {
        File f = new File("/");
        for (int i = 1; i < last; i++) {
            f = new File(f, parts[i]);
        }
        f = new File(f, parts[last]);
        return f;
    }


    /**
     * Root paths show the current root's title: the root with id "primary" is always relabelled
     * with the internal_storage string, and any other root with an empty title gets the
     * external_otg string, written back into mCurrentRoot. Other paths show their own name. The
     * item flagged last gets ColorUtil value 0x36 instead of 0x18.
     */
    private TextView createPathNavigationItem(OPPath path, boolean last) {
        PathNavigationItem item = (PathNavigationItem)
                mInflater.inflate(R.layout.la_main_directory_navigationitem, null);
        if (path.isRoot()) {
            if ("primary".equals(mCurrentRoot.rootId)) {
                mCurrentRoot.title = mContext.getString(R.string.internal_storage);
            } else if (TextUtils.isEmpty(mCurrentRoot.title)){
                mCurrentRoot.title = mContext.getString(R.string.external_otg);
            }
            item.setText(mCurrentRoot.title);
        } else {
            item.setText(path.mName);
        }
        if (last) {
            item.setTextColor(
                    ColorUtil.createColorById(mContext, R.color.list_text_base, 0x36));
        } else {
            item.setTextColor(
                    ColorUtil.createColorById(mContext, R.color.list_text_base, 0x18));
        }
        item.setPath(path);
        item.setOnClickListener(mMyClickListener);
        return item;
    }
}
