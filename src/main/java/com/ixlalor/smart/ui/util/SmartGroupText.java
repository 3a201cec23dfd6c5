/*
 * Maps a group id to its title and description string resources. Only ids 10, 1001, 1002, 2001 and
 * 2002 are known, and any other id gets an empty string rather than an exception. Both methods
 * switch over the same ids, so a new group needs a case and a resource in each.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;

import com.ixlalor.filemanager.R;

public final class SmartGroupText {

    /**
     * An unknown id such as 3 returns "", which callers can test with isEmpty.
     */
    public static String getGroupTitle(Context context, int groupId) {
        switch (groupId) {
            case 10:
                return context.getString(R.string.smart_group_title_10);
            case 1001:
                return context.getString(R.string.smart_group_title_1001);
            case 1002:
                return context.getString(R.string.smart_group_title_1002);
            case 2001:
                return context.getString(R.string.smart_group_title_2001);
            case 2002:
                return context.getString(R.string.smart_group_title_2002);
            default:
                return "";
        }
    }

    /**
     * Keep these cases in step with getGroupTitle; an id present in only one switch gets a title
     * without a description, or the reverse.
     */
    public static String getGroupDescription(Context context, int groupId) {
        switch (groupId) {
            case 10:
                return context.getString(R.string.smart_group_description_10);
            case 1001:
                return context.getString(R.string.smart_group_description_1001);
            case 1002:
                return context.getString(R.string.smart_group_description_1002);
            case 2001:
                return context.getString(R.string.smart_group_description_2001);
            case 2002:
                return context.getString(R.string.smart_group_description_2002);
            default:
                return "";
        }
    }
}
