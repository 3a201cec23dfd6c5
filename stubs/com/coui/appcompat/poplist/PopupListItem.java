package com.coui.appcompat.poplist;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.coui widget kit's PopupListItem: one row of a popup list (title, icon,
 * checked and enabled state).
 */
public class PopupListItem {
    private String mTitle;
    private int mIconId;
    private boolean mChecked;
    private boolean mEnable = true;
    private int mId;
    private int mStateIcon;
    private final List<PopupListItem> mSubMenuItems = new ArrayList<>();

    public PopupListItem(String title, boolean enable) {
        mTitle = title;
        mEnable = enable;
    }

    /** The caller's own id for the row (the pages key their actions by it). */
    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isEnable() {
        return mEnable;
    }

    /** The rows of this row's sub menu (empty when it has none). */
    public List<PopupListItem> getSubMenuItems() {
        return mSubMenuItems;
    }

    /** The icon showing the row's state (such as a sort direction); 0 for none. */
    public int getStateIcon() {
        return mStateIcon;
    }

    public void setStateIcon(int stateIcon) {
        mStateIcon = stateIcon;
    }

    public static class Builder {
        private String mTitle;
        private int mIconId;
        private boolean mChecked;
        private boolean mEnable = true;
        private int mId;

        public Builder reset() {
            mId = 0;
            mTitle = null;
            mIconId = 0;
            mChecked = false;
            mEnable = true;
            return this;
        }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setIconId(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        public Builder setEnable(boolean enable) {
            mEnable = enable;
            return this;
        }

        public Builder setEnabled(boolean enable) {
            return setEnable(enable);
        }

        public PopupListItem build() {
            PopupListItem item = new PopupListItem(mTitle, mEnable);
            item.mIconId = mIconId;
            item.mChecked = mChecked;
            item.mId = mId;
            return item;
        }
    }
}
