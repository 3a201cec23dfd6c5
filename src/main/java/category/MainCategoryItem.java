/*
 * Mutable data holder for one category entry, with fields for both the main category grid and a
 * side list. Several side-list accessors read or write the same fields as the main ones, so a
 * write through either name changes both; for example setFilePath changes what getExtra returns.
 * Items order by icon resource id through compareTo.
 */
package category;

import android.graphics.drawable.Drawable;

public class MainCategoryItem implements Comparable {
    public String[] extraPaths;
    public int index;
    public Integer itemType;
    public long lastModified;
    public String name;
    public int level;
    public Integer iconResId;
    public String packageName;
    public Drawable icon;
    public String path;
    public int summaryResId;
    public boolean enabled = true;
    public int order;
    public String subtitle;
    public boolean selected;
    public Integer count;
    public String activityName;
    public int childCount;
    public long dataSize = 0L;
    public int flags;
    public long installTime;
    public String extra;
    // whether one of the item's folders holds a file
    public boolean hasFile;
    // side list fields: the row's category type and layout, its label, shortcut folder or remote
    // device, and the count shown beside it
    public int categoryType;
    public int layoutType;
    public entity.FileLabel label;
    public String deviceId;
    public int deviceStatus;
    public int sameAccount;
    public long dbId;
    public int iconRes;
    public String itemCount;

    // the side list's names for fields above
    public int getSideCategoryType() {
        return categoryType;
    }

    public void setSideCategoryType(int sideCategoryType) {
        this.categoryType = sideCategoryType;
    }

    /**
     * Returns the same array as getExtraPaths, not a copy, so setFileList and setExtraPaths
     * overwrite each other.
     */
    public String[] getFileList() {
        return extraPaths;
    }

    public void setFileList(String[] fileList) {
        this.extraPaths = fileList;
    }

    /**
     * Same storage as getExtra, so setFilePath and setExtra replace each other's value.
     */
    public String getFilePath() {
        return extra;
    }

    public void setFilePath(String filePath) {
        this.extra = filePath;
    }

    /**
     * Reads level, so getTitleResId and getLevel always agree and setLevel also changes the title
     * id.
     */
    public int getTitleResId() {
        return level;
    }

    /**
     * isSwitchOn, isChecked and isEnabled all read enabled, and setChecked writes it, so checking
     * an item also enables it and unchecking disables it.
     */
    public boolean isSwitchOn() {
        return enabled;
    }

    public boolean isChecked() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.enabled = checked;
    }

    /**
     * Returns dbId, which no constructor or setter here assigns; it changes only through the
     * public field.
     */
    public long getId() {
        return dbId;
    }

    public Drawable getIconDrawable() {
        return icon;
    }

    /**
     * The side list's count is the String itemCount, separate from the Integer count that getCount
     * returns.
     */
    public String getFileCount() {
        return itemCount;
    }

    /**
     * Sets only the side-list category type and layout; other fields keep their defaults, with
     * enabled true and dataSize 0.
     */
    public MainCategoryItem(int categoryType, int layoutType) {
        this.categoryType = categoryType;
        this.layoutType = layoutType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public void setLastModified(long mLastModifyTime) {
        this.lastModified = mLastModifyTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIconResId(Integer iconResId) {
        this.iconResId = iconResId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public void setPath(String mPath) {
        this.path = mPath;
    }

    public void setSummaryResId(int summaryResId) {
        this.summaryResId = summaryResId;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public long getDataSize() {
        return this.dataSize;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public int getChildCount() {
        return this.childCount;
    }

    @Override
    public int compareTo(Object obj) {
        // Unboxes both iconResId values, so a null on either side throws NullPointerException and
        // a non-MainCategoryItem argument throws ClassCastException; for ids 5 and 9 the result is
        // negative, placing this item first.
        Integer iconResId = ((MainCategoryItem) obj).getIconResId();
        return Integer.compare(getIconResId(), iconResId);
    }

    public int getFlags() {
        return this.flags;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getExtra() {
        return this.extra;
    }

    public int getIndex() {
        return this.index;
    }

    public Integer getItemType() {
        return this.itemType;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getName() {
        return this.name;
    }

    public int getLevel() {
        return this.level;
    }

    public Integer getIconResId() {
        return this.iconResId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPath() {
        return this.path;
    }

    public int getSummaryResId() {
        return this.summaryResId;
    }

    public Integer getCount() {
        // A missing count reads as 0, so this getter never returns null.
        Integer num = this.count;
        if (num != null) {
            return num;
        }
        return 0;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getActivityName() {
        return this.activityName;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Same as the next constructor except that order stays 0.
     */
    public MainCategoryItem(Integer itemType, String name, int index, long mLastModifyTime, long mInstallTime, Drawable icon, Integer iconResId) {
        this.itemType = itemType;
        this.name = name;
        this.index = index;
        this.lastModified = mLastModifyTime;
        this.installTime = mInstallTime;
        this.icon = icon;
        this.iconResId = iconResId;
    }

    /**
     * mId is stored in index, not in dbId.
     */
    public MainCategoryItem(Integer mItemType, String mName, int mId, long mLastModifyTime, long mInstallTime, Drawable mIcon, Integer mIconResId, int mOrder) {
        this.itemType = mItemType;
        this.name = mName;
        this.index = mId;
        this.lastModified = mLastModifyTime;
        this.installTime = mInstallTime;
        this.icon = mIcon;
        this.iconResId = mIconResId;
        this.order = mOrder;
    }

    /**
     * Leaves every field at its default: enabled true, dataSize 0, numbers 0 and references null.
     */
    public MainCategoryItem() {
    }

    public String[] getExtraPaths() {
        return this.extraPaths;
    }

    @Override
    public String toString() {
        // Reports only item type, name, path and package name.
        return "MainCategoryItemsBean{mItemType=" + this.itemType + ", mName='" + this.name + "', mPath='" + this.path + "', mPackageName='" + this.packageName + "'}";
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setExtraPaths(String[] extraPaths) {
        this.extraPaths = extraPaths;
    }
}
