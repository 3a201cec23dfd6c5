/*
 * Shows the directory path being browsed in the file picker as a horizontal breadcrumb row and
 * lets the user jump back to any shown level. It reads the path stack from a shared PathController
 * and rebuilds its row each time the controller reports a directory change. Tapping an item sends
 * that item's path back to the same controller, which in turn triggers the rebuild. Callers must
 * call initViews and setCurrentRoot before changes arrive, and setupListener to subscribe.
 */
package com.ixlalor.filemanager.pick;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.directory.PathNavigationItem;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.utils.ColorUtil;

import java.util.LinkedList;

public class PickPathNavigation {
    private HorizontalScrollView mScrollView;
    private LinearLayout mNavigationContainer;
    private TextView mRootView;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final MyClickListener mMyClickListener = new MyClickListener();
    private final PathController mPathController;
    /**
     * Nothing is drawn while this is null, and root items take their label from it, so it must be
     * set before navigation begins.
     */
    private OPRootInfo mCurrentRoot = null;

    public PickPathNavigation(Context context, PathController controller) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPathController = controller;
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
        mRootView.setVisibility(View.GONE);
    }

    public void setupListener() {
        // Each call registers another listener, so this should run once per instance.
        mPathController.addListener(new MyPathListener(this));
    }

    private void changeDirPath(OPPath path) {
        if (mCurrentRoot != null) {
            // The whole row is rebuilt rather than diffed, so stale items from a deeper path never
            // remain.
            mNavigationContainer.removeAllViews();
            LinkedList<OPPath> pathStack = mPathController.getPathStack();
            // Walks the stack from its last index down to 0, so index 0 is added last at the right
            // end and is the only item marked current; with three entries, items for 2, 1, 0 are
            // added in that order.
            for (int i = pathStack.size() - 1; i >= 0; i--) {
                mNavigationContainer.addView(createPathNavigationItem(pathStack.get(i), i == 0));
            }
            scrollToCurrentPath();
        }
    }

    private void scrollToCurrentPath() {
        // Posted so the scroll runs after the new children are laid out; scrolling at once would
        // use the old content width.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private TextView createPathNavigationItem(OPPath path, boolean isCurrent) {
        final PathNavigationItem textItem = (PathNavigationItem) mInflater.inflate(
                R.layout.la_main_directory_navigationitem, null);
        if (path.isRoot()) {
            // A root whose id is "primary" is always relabelled as internal storage; any other
            // root keeps its own title and gets the external label only when that title is empty.
            if ("primary".equals(mCurrentRoot.rootId)) {
                mCurrentRoot.title = mContext.getString(R.string.internal_storage);
            } else if (TextUtils.isEmpty(mCurrentRoot.title)) {
                mCurrentRoot.title = mContext.getString(R.string.external_otg);
            }
            textItem.setText(mCurrentRoot.title);
        } else {
            textItem.setText(path.mName);
        }
        // The current item and the ancestor items pass different values (54 and 24) to the same
        // base color.
        if (isCurrent) {
            textItem.setTextColor(ColorUtil.createColorById(mContext, R.color.list_text_base,
                    54));
        } else {
            textItem.setTextColor(ColorUtil.createColorById(mContext, R.color.list_text_base,
                    24));
        }
        textItem.setPath(path);
        textItem.setOnClickListener(mMyClickListener);
        return textItem;
    }

    private static class MyPathListener extends
            PathController.PathListenerBase<PickPathNavigation> {
        public MyPathListener(PickPathNavigation owner) {
            super(owner);
        }

        @Override
        public void changedDirPath(OPPath dirPath) {
            // The owner is only updated while isActive() reports true.
            if (isActive()) {
                getOwner().changeDirPath(dirPath);
            }
        }
    }

    private class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final PathNavigationItem item = (PathNavigationItem) view;
            mPathController.setPath(item.getPath());
        }
    }
}
