package com.oplus.selectdir;

/**
 * Item layouts of the path-selection lists.
 */
public final class LayoutIds {
    public static int selectdir_path_recycler_item = R.layout.selectdir_path_recycler_item;
    public static int selectdir_path_recycler_item_shortcut_folder = R.layout.selectdir_path_recycler_item_shortcut_folder;
}
