/*
 * Pairs a tab's title with the fragment shown in that tab.
 */
package com.ixlalor.filemanager.filedash.select;

import android.support.v4.app.Fragment;

public class TabItem {
	public final String title;
	public final Fragment fragment;

	public TabItem(String title, Fragment fragment) {
		this.title = title;
		this.fragment = fragment;
	}
}
