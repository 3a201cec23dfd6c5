/*
 * Feeds a sticky-header grid of picture thumbnails, one cell per FileItem, grouped under headers
 * by each item's sectionId and labelled with that item's formatted modification time. Each cell
 * loads its thumbnail from the media store by mediaId. It shows the checked box and the selection
 * overlay when the item's path is in the shared SelectionManager. A click toggles that path in the
 * manager, redraws the grid and then tells the update listener, so selection state lives only in
 * the manager and every bind rebuilds a cell from it.
 */
package com.ixlalor.filemanager.filedash.select;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.stickygridview.StickyGridHeadersSimpleAdapter;
import com.ixlalor.filemanager.utils.ColorUtil;
import com.ixlalor.filemanager.utils.DateTimeUtil;
import com.ixlalor.filemanager.util.FileThumbnails;
import com.ixlalor.filemanager.util.ThemeColorRes;

import java.util.ArrayList;

public class SelectPictureAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private final SelectionManager selection;
	private final Resources resources;
	private SelectFileActivity.UpdateListener listener;
	private ArrayList<FileItem> items = new ArrayList<FileItem>();
	/**
	 * Square target size for thumbnails, both sides taken from the image_icon_size dimension in
	 * pixels.
	 */
	private Point thumbSize;

	public SelectPictureAdapter(Context context, SelectionManager selection, SelectFileActivity.UpdateListener listener) {
		this.context = context;
		this.selection = selection;
		this.listener = listener;
		resources = context.getResources();
		inflater = LayoutInflater.from(context);
		final int imgSize = resources.getDimensionPixelSize(R.dimen.image_icon_size);
		thumbSize = new Point(imgSize, imgSize);
	}

	@Override
	public long getHeaderId(int position) {
		FileItem file = items.get(position);
		return file.sectionId;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.la_common_section_view, null);
		}
		bindSectionTitle(position, convertView);
		convertView.setBackgroundColor(ColorUtil.createColorById(context,
				ThemeColorRes.resolveThemeAttrRes(context, R.attr.color_window_background), 87));

		return convertView;
	}

	/**
	 * Keeps the given list by reference rather than copying it, so the caller's list is the one
	 * displayed, then redraws the grid.
	 */
	public void setItems(ArrayList<FileItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.la_select_picture_itemview, null);
		}
		final FileItem file = items.get(position);
		// A new listener is bound on every call because a recycled view would otherwise still
		// toggle the item it showed before.
		bindClickListener(convertView, file);
		bindItemView(convertView, file);
		return convertView;
	}

	private void bindSectionTitle(int position, View convertView) {
		final FileItem file = items.get(position);
		TextView section_time = (TextView) convertView.findViewById(R.id.section_time);
		section_time.setText(DateTimeUtil.formatTime(context, file.lastModified));
	}

	private void bindClickListener(View convertView, FileItem file) {
		ItemClickListener listener = new ItemClickListener(file);
		convertView.setOnClickListener(listener);
	}

	private void bindItemView(View convertView, FileItem file) {
		ImageView image_content = (ImageView) convertView.findViewById(R.id.image_content);
		// The thumbnail is requested from the external MediaStore files collection by the item's
		// mediaId, passing thumbSize as the wanted size.
		FileThumbnails.showUriImage(image_content,
				MediaStore.Files.getContentUri("external", file.mediaId), file,
				thumbSize);
		ImageView select_checkbox = (ImageView) convertView.findViewById(R.id.select_checkbox);
		ImageView image_select = (ImageView) convertView.findViewById(R.id.image_select);
		int visibility;
		// Both the checkbox image and the overlay are set in each branch, since a recycled view
		// may still carry the previous item's state.
		if (selection.getSelected().contains(file.path)) {
			visibility = View.VISIBLE;
			select_checkbox.setImageResource(R.drawable.ic_checkbox_on);
		} else {
			visibility = View.GONE;
			select_checkbox.setImageResource(R.drawable.ic_checkbox_off);
		}
		image_select.setVisibility(visibility);
	}

	private class ItemClickListener implements View.OnClickListener {
		final FileItem file;

		private ItemClickListener(FileItem file) {
			this.file = file;
		}

		@Override
		public void onClick(View v) {
			// toggle already notifies the manager's listeners; notifyDataSetChanged also redraws
			// this grid directly, and the activity listener runs only after the new selection is
			// in place.
			selection.toggle(file.path);
			notifyDataSetChanged();
			if (listener != null) {
				listener.onUpdate();
			}
		}
	}

}
