/*
 * Hosts a directory browser for choosing files under one storage root. setInit must run before the
 * view is created, because onCreateView relies on the path controller, root, selection controller
 * and listener it stores. onCreateView builds FDirectoryShow and FDirectoryNavigation around one
 * shared PathController, registers their listeners, then sets the navigation root and pushes the
 * root path, which drives both through those listeners. A package-change receiver registered in
 * setupListener triggers a deferred refresh and is unregistered in onDestroyView.
 */
package com.ixlalor.filemanager.filedash.select;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.common.InstallPakageController;
import com.ixlalor.filemanager.common.PathController;
import com.ixlalor.filemanager.model.OPPath;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.util.FragmentTracker;

public class FDirectoryFragment extends Fragment {
	private Context mContext;

	private FDirectoryShow mFDirectoryShow;

	private FDirectoryNavigation mFDirectoryNavigation;
	/**
	 * Bound to the main looper and handed to the package receiver.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private PathController mPathController;

	private OPRootInfo mRoot;

	private InstallPakageController mPackageReceiver;

	private SelectController mSelectController;

	private SelectFileActivity.UpdateListener mListener;

	public void setInit(OPRootInfo rootInfo, PathController pathController,
			SelectController selectController,
			SelectFileActivity.UpdateListener onActionbarListener) {

		mPathController = pathController;
		// Clears earlier history so navigation starts fresh at the new root.
		mPathController.clearPathStack();

		mRoot = rootInfo;

		mSelectController = selectController;

		mListener = onActionbarListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.la_select_directory_fragment, null);

		// Order matters: the helpers must exist before initViews uses them, and listeners must be
		// registered before configView's setPath fires the first path change.
		initData();

		initViews(root);

		setupListener();

		configView();

		return root;
	}
	
	private void configView()
	{
		// Set before the path, because the navigation ignores path changes while its root is null.
		mFDirectoryNavigation.setCurrentRoot(mRoot);
		// The root path is built from the root's authority, documentId, path and title.
		mPathController.setPath(new OPPath(mRoot.authority, mRoot.documentId, mRoot.path, mRoot.title));
	}

	@Override
	public void onPause() {
		super.onPause();
		mFDirectoryShow.onPause();
	}

	private void setupListener() {
		mFDirectoryShow.setupListener();
		mFDirectoryNavigation.setupListener();

		mPackageReceiver = new InstallPakageController(mContext, mHandler,
				new InstallPakageController.PackageChangedListener() {

					@Override
					public void onChanged() {
						// Package installs or removals only schedule a refresh through the show
						// helper.
						refreshLater();
					}
				});
		mPackageReceiver.register();
	}

	public void refreshLater() {
		if (mFDirectoryShow != null) {
			mFDirectoryShow.refreshLater();
		}
	}

	public boolean isRootPath() {
		// True when the controller has no parent path, meaning the current path is the root.
		return mPathController.getParentPath() == null;
	}

	@Override
	public void onDestroyView() {
		// Tears down the show helper, then stops package callbacks before the view goes away.
		mFDirectoryShow.onDestroy();

		if (mPackageReceiver != null) {
			mPackageReceiver.unregister();
		}

		super.onDestroyView();

		FragmentTracker.untrack(this);
	}

	private void initData() {
		mFDirectoryShow = new FDirectoryShow(mContext, mPathController, mSelectController,
				mListener);
		
		mFDirectoryNavigation = new FDirectoryNavigation(mContext, mPathController);
	}

	private void initViews(View root) {
		mFDirectoryShow.initViews(root);
		mFDirectoryNavigation.initViews(root);

		mFDirectoryShow.initMoreData();
	}

	public void backToParentPath() {
		// At the root the parent is null, which isRootPath reports.
		mPathController.setPath(mPathController.getParentPath());
	}
}
