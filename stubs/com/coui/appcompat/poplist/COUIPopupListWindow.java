package com.coui.appcompat.poplist;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.coui widget kit's COUIPopupListWindow: a popup window listing
 * {@link PopupListItem}s under its anchor; a click on an enabled row goes to the item click
 * listener.
 */
public class COUIPopupListWindow extends PopupWindow {
    private final Context mContext;
    private final ListView mListView;
    private List<PopupListItem> mItems = new ArrayList<>();
    private final Rect mMargins = new Rect();

    public COUIPopupListWindow(Context context) {
        super(context);
        mContext = context;
        mListView = new ListView(context);
        setContentView(mListView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setItemList(List<PopupListItem> items) {
        mItems = items == null ? new ArrayList<>() : items;
        mListView.setAdapter(new ArrayAdapter<PopupListItem>(mContext,
                android.R.layout.simple_list_item_checked, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                PopupListItem item = getItem(position);
                view.setText(item.getTitle());
                view.setChecked(item.isChecked());
                view.setEnabled(item.isEnable());
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        item.getStateIcon() != 0 ? item.getStateIcon() : item.getIconId(), 0);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position).isEnable();
            }
        });
    }

    public List<PopupListItem> getItemList() {
        return mItems;
    }

    public void setContentWidth(int width) {
        setWidth(width);
    }

    public void setFocusEnabled(boolean enabled) {
        setFocusable(enabled);
    }

    private boolean useBackgroundBlur;

    /** The kit blurs what lies behind the list; the stand-in keeps the flag only. */
    public void setUseBackgroundBlur(boolean use) {
        useBackgroundBlur = use;
    }

    public void setDismissTouchOutside(boolean dismiss) {
        setOutsideTouchable(dismiss);
        setFocusable(dismiss);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        mMargins.set(left, top, right, bottom);
    }

    public void show(View anchor) {
        showAsDropDown(anchor, mMargins.left - mMargins.right, mMargins.top);
    }
}
