/*
 * Builds the list of places a file can be picked from: category entries (only in GetDoc mode),
 * storage roots from the shared root cache, a divider, a section marker, and other apps that can
 * handle an intent. The host must call setInitListener before the view is created, because
 * bindView and rebindView use the listener and the requested category without null checks. On
 * resume the list is built at once if the cache holds every authority; otherwise one LoadRootsTask
 * starts per unloaded authority, is tracked in mLoadTasks, and each result rebuilds the whole
 * list. Row clicks report the chosen root or app to the listener, and after each rebuild the
 * current root's row is checked again.
 */
package com.ixlalor.filemanager.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.cache.RootCacheManager;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.task.ResultCallback;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.model.OPRootInfo;
import com.ixlalor.filemanager.pick.PickfileActivity.PickMode;
import com.ixlalor.filemanager.utils.DocumentProviderUtil;
import com.ixlalor.filemanager.utils.FileCategoryUtil.FileCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RootListFragment extends Fragment
{	
	/**
	 * Package left out of the app entries in buildAppRoot, together with this app's own package.
	 */
	private final static String DOCUMENT_PACKAGE_NAME = "com.android.documentsui";
	private ListView mListView;
	private RootListAdapter mAdapter;
	private Context mContext;
	/**
	 * Holds at most one tracked load task per authority, because every new task is preceded by
	 * cancelLoadTaskByAuthority for the same key.
	 */
	private Map<String, LoadRootsTask> mLoadTasks = new HashMap<String, LoadRootsTask>();
	private OnRootListener mListener;
	/**
	 * Category asked for by the caller; it picks which category entries appear in GetDoc mode and
	 * which root initOPRoot makes current.
	 */
	private FileCategory mOriginalType;
	/**
	 * Intent used to look up other apps; when null, no app rows are added.
	 */
	private Intent mMoreApp;
	private final MyRootLoadListener mRootLoadListener = new MyRootLoadListener();
	/**
	 * Root whose row is shown checked; initOPRoot overwrites it on every rebuild, and it can be
	 * null for All when no roots are cached.
	 */
	private OPRootInfo mCurrentRoot;
	private PickMode mPickType;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept for inflating views, reading strings and reaching the PackageManager.
		mContext = activity;
	}
	
	/**
	 * Must run before onCreateView, since the first bindView switches on the category and calls
	 * the listener.
	 */
	public void setInitListener(FileCategory type, PickMode pickType, Intent more, OnRootListener l)
	{
		mListener = l;
		mOriginalType = type;
		mMoreApp = more;
		mPickType = pickType;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// initViews runs before initData so the header is added before setAdapter, an order
		// ListView required on older platform versions.
		View rootView = inflater.inflate(R.layout.la_pickfile_root_fragment, null);
		initViews(rootView);
		initData();
		setupListener();
		return rootView;
	}
	
	private void setupListener()
	{
		mListView.setOnItemClickListener(mItemListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		bindView();
	}
	
	private void bindView()
	{
		// Cache complete: build now. Otherwise only missing authorities are loaded, and each
		// finished task rebuilds the list through MyRootLoadListener.
		if(RootCacheManager.getInstance().isLoadedAll())
		{
			initOPRoot();
			mListener.onRootLoaded();
			List<Object> items = prepareData();
			mAdapter.refreshData(items);
			setCurrentCheck();
		}
		else
		{
			for(String authority : DocumentProviderUtil.sAuthoritys)
			{
				if(!RootCacheManager.getInstance().isLoadedByAuthority(authority))
				{
					// Cancelling first keeps a resume during loading from leaving two tasks for
					// one authority.
					cancelLoadTaskByAuthority(authority);
					LoadRootsTask task = new LoadRootsTask(mContext, mRootLoadListener, authority);
					// The thread pool lets authorities load in parallel instead of queuing on the
					// serial executor.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					mLoadTasks.put(authority, task);
				}
			}
		}
	}
	
	/**
	 * Matches rows by type and rootId and checks only the first match; nothing is checked when
	 * mCurrentRoot is null. The ListView adapter wraps the header, so pos lines up with list
	 * positions and the header row is skipped as a non-OPRootInfo.
	 */
	public void setCurrentCheck()
	{
		if(mListView.getAdapter() != null)
		{
			for(int pos = 0; pos < mListView.getAdapter().getCount(); pos++)
			{
				Object item = mListView.getAdapter().getItem(pos);
				if(item instanceof OPRootInfo)
				{
					OPRootInfo root = (OPRootInfo) item;
					if(mCurrentRoot != null && root.type == mCurrentRoot.type && root.rootId.equals(mCurrentRoot.rootId))
					{
						mListView.setItemChecked(pos, true);
						break;
					}
				}
			}
		}
	}

	private OnItemClickListener mItemListener = new OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Divider, section and header rows are neither OPRootInfo nor ResolveInfo, so clicks
			// on them do nothing.
			Adapter adapter = parent.getAdapter();
			Object object = adapter.getItem(position);
			if(object instanceof OPRootInfo)
			{
				OPRootInfo root = (OPRootInfo) object;
				mCurrentRoot = root;
				if(mListener != null)
				{
					mListener.onRootChanged(root);
				}
			}
			else if(object instanceof ResolveInfo)
			{
				ResolveInfo ri = (ResolveInfo) object;
				if(mListener != null)
				{
					mListener.onAppPicked(ri);
				}
			}
		}		
	};
	
	private OnItemLongClickListener mItemLongClickListener = new OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Returns true only for app rows, so the long press is consumed just where a settings
			// page opens.
			boolean ret = false;
			Adapter adapter = parent.getAdapter();
			Object object = adapter.getItem(position);

			if (object instanceof ResolveInfo)
			{
				ResolveInfo ri = (ResolveInfo) object;
				showAppDetails(ri);
				ret = true;
			}
			return ret;
		}
	};
	
	private void showAppDetails(ResolveInfo ri)
	{
		// Opens the system app-details page for the app's package.
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", ri.activityInfo.packageName, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	}

	
	/**
	 * Order is categories (GetDoc only), storage roots, divider, section, apps. For example,
	 * GetDoc with Picture, two cached roots and one matching app gives photo, download, root,
	 * root, divider, section, app: seven entries.
	 */
	private List<Object> prepareData()
	{
		List<Object> allRoots = new ArrayList<Object>();
		if(mPickType == PickMode.GetDoc)
		{
			buildTypeRoot(allRoots);
		}
		buildStorageRoot(allRoots);
		buildDivider(allRoots);
		buildSection(allRoots);
		buildAppRoot(allRoots);
		return allRoots;
	}
	
	private void buildAppRoot(List<Object> allRoots)
	{
		if(mMoreApp != null)
		{
			PackageManager pm = mContext.getPackageManager();
			List<ResolveInfo> allInfos = pm.queryIntentActivities(mMoreApp, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo info : allInfos)
			{
				// Skips activities from this app and from the documents UI package.
				if(!mContext.getPackageName().equals(info.activityInfo.packageName) && ! DOCUMENT_PACKAGE_NAME.equals(info.activityInfo.packageName))
				{
					allRoots.add(info);
				}
			}
		}
	}

	private void buildSection(List<Object> allRoots)
	{
		SectionInfo section = new SectionInfo();
		allRoots.add(section);
	}

	private void buildDivider(List<Object> allRoots)
    {
		DividerInfo divider = new DividerInfo();
		allRoots.add(divider);
    }

	private void buildStorageRoot(List<Object> allRoots)
    {
        List<OPRootInfo> roots = RootCacheManager.getInstance().getAllRoots();
        // Google roots are not offered when picking a target path
        Iterator<OPRootInfo> iterator = roots.iterator();
        while(iterator.hasNext())
        {
            OPRootInfo root = iterator.next();
            // In SelectPath mode roots whose authority isGoogle reports are dropped; removal goes
            // through the iterator so the loop does not hit a ConcurrentModificationException.
            if(DocumentProviderUtil.isGoogle(root.authority)  && mPickType == PickMode.SelectPath) {
                iterator.remove();
            }
        }
        roots = DocumentProviderUtil.sortRoots(roots);
		allRoots.addAll(roots);
    }

	private void buildTypeRoot(List<Object> allRoots)
    {
        // All four entries are built each time, but only those for mOriginalType are added;
        // Download joins every listed case, and other types add none.
        OPRootInfo photo = new OPRootInfo();
        photo.type = FileCategory.Picture;
        photo.title = mContext.getString(R.string.picture_title);
        photo.derivedIcon = R.drawable.dr_pickfile_picture;

        OPRootInfo audio = new OPRootInfo();
        audio.type = FileCategory.Music;
        audio.title = mContext.getString(R.string.audio_title);
        audio.derivedIcon = R.drawable.dr_pickfile_music;

        OPRootInfo video = new OPRootInfo();
        video.type = FileCategory.Video;
        video.title = mContext.getString(R.string.video_title);
        video.derivedIcon = R.drawable.dr_pickfile_video;

        OPRootInfo download = new OPRootInfo();
        download.type = FileCategory.Down;
        download.title = mContext.getString(R.string.download);
        download.derivedIcon = R.drawable.dr_pickfile_down;

		switch (mOriginalType)
		{
		case Picture:
			allRoots.add(photo);
            allRoots.add(download);
			break;
		case Music:
			allRoots.add(audio);
            allRoots.add(download);
			break;
		case Video:
            allRoots.add(video);
            allRoots.add(download);
			break;
        case Down:
            allRoots.add(download);
            break;
		case All:
			allRoots.add(photo);
			allRoots.add(audio);
			allRoots.add(video);
            allRoots.add(download);
			break;
		default:
			break;
		}
    }

	/**
	 * Every completed authority rebuilds the full list; the authority and result arguments are
	 * ignored and the data is read back from the cache.
	 */
	private class MyRootLoadListener implements ResultCallback
	{

		@Override
		public void onResult(String authority, List<StorageVolume2> result)
		{
			rebindView();
		}
		
	}
	
	/**
	 * Same steps as the loaded branch of bindView; since initOPRoot resets mCurrentRoot, a refresh
	 * moves the check back to the default root.
	 */
	public void rebindView()
	{
		initOPRoot();
		mListener.onRootLoaded();
		List<Object> items = prepareData();
		mAdapter.refreshData(items);
		setCurrentCheck();
	}

	private void initData()
	{
		mAdapter = new RootListAdapter(mContext);
		mListView.setAdapter(mAdapter);
	}

	private void cancelLoadTaskByAuthority(String authority)
	{
		LoadRootsTask task = mLoadTasks.get(authority);
		if(task != null)
		{
			task.cancel(true);
			task.cancelLoad();
			mLoadTasks.remove(authority);
		}
	}


	/**
	 * For the four categories the default is a synthetic entry with type, title and icon; for All
	 * it is the first sorted cached root, or null if none. Other types leave a new empty
	 * OPRootInfo.
	 */
	private void initOPRoot()
	{
		mCurrentRoot = new OPRootInfo();
		switch (mOriginalType)
		{
			case Picture:
				mCurrentRoot.type = mOriginalType;
				mCurrentRoot.title = mContext.getString(R.string.picture_title);
				mCurrentRoot.derivedIcon = R.drawable.dr_pickfile_picture;
				break;
			case Music:
				mCurrentRoot.type = mOriginalType;
				mCurrentRoot.title = mContext.getString(R.string.audio_title);
				mCurrentRoot.derivedIcon = R.drawable.dr_pickfile_music;
				break;
			case Video:
				mCurrentRoot.type = mOriginalType;
				mCurrentRoot.title = mContext.getString(R.string.video_title);
				mCurrentRoot.derivedIcon = R.drawable.dr_pickfile_video;
				break;
			case Down:
				mCurrentRoot.type = mOriginalType;
				mCurrentRoot.title = mContext.getString(R.string.download);
				mCurrentRoot.derivedIcon = R.drawable.dr_pickfile_down;
				break;
			case All:
			{
			  	List<OPRootInfo> allRoots = DocumentProviderUtil.sortRoots(RootCacheManager.getInstance().getAllRoots());
			  	if(allRoots.size() > 0)
			  	{
			  		mCurrentRoot = allRoots.get(0);
			  	}
			  	else
			  	{
			  		mCurrentRoot = null;
			  	}
			}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling before the view is torn down keeps pending loads from calling rebindView on a
		// list that is gone.
		cancelAllLoadTask();
		super.onDestroyView();
	}

	private void initViews(View root)
	{
		mListView = (ListView) root.findViewById(R.id.root_listview);
		View headerView = LayoutInflater.from(mContext).inflate(R.layout.la_pickfile_root_header, null);
		// The header takes position 0 and is not selectable.
		mListView.addHeaderView(headerView, null, false);
		// Single choice, so setItemChecked highlights exactly one row.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	private void cancelAllLoadTask()
	{
		for(String authority : DocumentProviderUtil.sAuthoritys)
		{
			cancelLoadTaskByAuthority(authority);
		}
	}

	/**
	 * Clearing the cache entry first also makes a later bindView treat this authority as unloaded
	 * until the new task completes.
	 */
	public void refreshRoots(String authority)
	{
		RootCacheManager.getInstance().clearByAuthority(authority);
		cancelLoadTaskByAuthority(authority);
		LoadRootsTask task = new LoadRootsTask(mContext, mRootLoadListener, authority);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mLoadTasks.put(authority, task);
	}

	public OPRootInfo getCurrentRoot()
    {
        return  mCurrentRoot;
    }
	/**
	 * onRootLoaded fires before each rebuild; onRootChanged and onAppPicked fire on clicks of root
	 * and app rows.
	 */
	public interface OnRootListener
	{
		public void onRootLoaded();
		public void onRootChanged(OPRootInfo root);
		public void onAppPicked(ResolveInfo ri);
	}
}
