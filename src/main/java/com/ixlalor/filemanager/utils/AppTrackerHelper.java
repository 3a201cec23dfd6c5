/*
 * Sends user-interface interaction events to FrameworksUtil.onClickEvent as a pair of strings: a
 * fixed element name and the action tag "click". Each public method takes no arguments and passes
 * one of the name constants, together with ACTION_CLICK, through the private onClickEvent. Callers
 * therefore record an event with one static call and never build the strings themselves. The class
 * holds no state, so the methods can be called in any order. Adding an event means adding a name
 * constant and a method that passes it.
 */
package com.ixlalor.filemanager.utils;

public class AppTrackerHelper {
    /**
     * The string values, not the constant names, are what reach FrameworksUtil, so changing a
     * value changes the recorded element name while renaming a constant does not.
     */
    public static final String SEARCH_BUTTON            = "SearchButton";
    public static final String CLEAN_BUTTON             = "CleanButton";
    public static final String IMAGE_CATEGORY           = "ImageCategoryButton";
    public static final String AUDIO_CATEGORY           = "AudioCategoryButton";
    public static final String VIDEO_CATEGORY           = "VideoCategoryButton";
    public static final String DOCUMENT_CATEGORY        = "DocumentCategoryButton";
    public static final String COMPRESS_CATEGORY        = "CompressCategoryButton";
    public static final String APK_CATEGORY             = "ApkCategoryButton";
    public static final String PHONE_STORAGE            = "PhoneStorageButton";
    public static final String RECENT_BUTTON            = "RecentButton";

    /**
     * Names for list actions such as refresh, selection and file operations; PULL_DOWN_REFRESH
     * names a gesture rather than a button, yet it is still sent with the "click" tag.
     */
    public static final String PULL_DOWN_REFRESH        = "PullDownRefresh";
    public static final String SELECT_ALL_BUTTON        = "SelectAllButton";
    public static final String DELETE_BUTTON            = "DeleteButton";
    public static final String COPY_BUTTON              = "CopyButton";
    public static final String FILE_DETAIL_BUTTON       = "FileDetailButton";
    public static final String RENAME_BUTTON            = "RenameButton";
    public static final String NEW_FOLDER_BUTTON        = "NewFolderButton";
    public static final String CUT_BUTTON               = "CutButton";
    public static final String SHARE_BUTTON             = "ShareButton";
    public static final String SORT_BUTTON              = "SortButton";
    public static final String HIDDEN_BUTTON            = "HiddenButton";

    public static final String SETTINGS_BUTTON          = "SettingsButton";
    /**
     * The value has no "Settings" prefix, so the recorded name is "FilterImageButton" even though
     * the constant groups it with the settings entries.
     */
    public static final String SETTINGS_FILTER_IMAGE    = "FilterImageButton";

    public static final String MAIN_RECENT_FILE         = "MainRecentFileButton";
    /**
     * The only action tag in this class; every public method passes it as the second argument.
     */
    public static final String ACTION_CLICK             = "click";


    /**
     * The single place where forwarding happens; a change here, such as a different target or an
     * added check, affects every public method at once.
     */
    private static void onClickEvent(String actionName, String actionTagName) {
        FrameworksUtil.onClickEvent(actionName, actionTagName);
    }

    public static void onSearchClickEvent() {
        onClickEvent(SEARCH_BUTTON, ACTION_CLICK);
    }

    public static void onCleanClickEvent() {
        onClickEvent(CLEAN_BUTTON, ACTION_CLICK);
    }

    public static void onImageCategoryClickEvent() {
        onClickEvent(IMAGE_CATEGORY, ACTION_CLICK);
    }

    public static void onAudioCategoryClickEvent() {
        onClickEvent(AUDIO_CATEGORY, ACTION_CLICK);
    }

    public static void onVideoCategoryClickEvent() {
        onClickEvent(VIDEO_CATEGORY, ACTION_CLICK);
    }

    public static void onDocumentCategoryClickEvent() {
        onClickEvent(DOCUMENT_CATEGORY, ACTION_CLICK);
    }

    public static void onCompressCategoryClickEvent() {
        onClickEvent(COMPRESS_CATEGORY, ACTION_CLICK);
    }

    public static void onApkCategoryClickEvent() {
        onClickEvent(APK_CATEGORY, ACTION_CLICK);
    }

    public static void onPhoneStorageClickEvent() {
        onClickEvent(PHONE_STORAGE, ACTION_CLICK);
    }

    public static void onMainRecentFileClickEvent() {
        onClickEvent(MAIN_RECENT_FILE, ACTION_CLICK);
    }

    /**
     * A refresh gesture recorded with the same "click" tag that the buttons use.
     */
    public static void onPullDownRefreshEvent() {
        onClickEvent(PULL_DOWN_REFRESH, ACTION_CLICK);
    }

    /**
     * Records SELECT_ALL_BUTTON ("SelectAllButton") despite the shorter method name.
     */
    public static void onSelectClickEvent() {
        onClickEvent(SELECT_ALL_BUTTON, ACTION_CLICK);
    }

    public static void onDeleteClickEvent() {
        onClickEvent(DELETE_BUTTON, ACTION_CLICK);
    }

    public static void onCopyClickEvent() {
        onClickEvent(COPY_BUTTON, ACTION_CLICK);
    }

    /**
     * Records FILE_DETAIL_BUTTON ("FileDetailButton").
     */
    public static void onDetailClickEvent() {
        onClickEvent(FILE_DETAIL_BUTTON, ACTION_CLICK);
    }

    public static void onRenameClickEvent() {
        onClickEvent(RENAME_BUTTON, ACTION_CLICK);
    }

    public static void onNewFolderClickEvent() {
        onClickEvent(NEW_FOLDER_BUTTON, ACTION_CLICK);
    }

    public static void onCutClickEvent() {
        onClickEvent(CUT_BUTTON, ACTION_CLICK);
    }

    public static void onShareClickEvent() {
        onClickEvent(SHARE_BUTTON, ACTION_CLICK);
    }

    public static void onSortClickEvent() {
        onClickEvent(SORT_BUTTON, ACTION_CLICK);
    }

    public static void onHiddenClickEvent() {
        onClickEvent(HIDDEN_BUTTON, ACTION_CLICK);
    }

    public static void onSettingsButtonClickEvent() {
        onClickEvent(SETTINGS_BUTTON, ACTION_CLICK);
    }

    /**
     * Records SETTINGS_FILTER_IMAGE, whose recorded value is "FilterImageButton".
     */
    public static void onFilterImageClickEvent() {
        onClickEvent(SETTINGS_FILTER_IMAGE, ACTION_CLICK);
    }
}
