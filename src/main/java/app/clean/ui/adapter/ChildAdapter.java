/*
 * ListView adapter for the RubbishEntity children of one group. Each row shows the entity's
 * description, its formatted size and a non-clickable checkbox. Selection is looked up by position
 * through ListCleanPresenter2.isItemSelected, so the presenter's indexes must match the order of
 * the list given to setItems.
 */
package app.clean.ui.adapter;

import app.clean.contract.ListCleanPresenter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.util.List;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public class ChildAdapter extends BaseAdapter {

    private Context context;

    private List<RubbishEntity> items;

    private ListCleanPresenter2 listener;

    public ChildAdapter(Context context, ListCleanPresenter2 listener){

        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the list reference without notifying; the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void setItems(List<RubbishEntity> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        // Zero rows while no list is set, so getView never reads a null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        // Inflates and caches the views in a holder only for a fresh row; recycled rows read the
        // holder back from the tag.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_list_item, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
            holder.checkBox = (OPCheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
            // A tap does not toggle the box itself; its state comes only from the presenter on
            // each bind.
            holder.checkBox.setClickable(false);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.icon.setVisibility(View.INVISIBLE);;
        holder.nameView.setText(items.get(position).getDescription());
        holder.descriptionView.setText(FileOperations.formatSize(context, items.get(position).getSize()));
        // Rebound on every call because a recycled row still shows the previous row's check state.
        holder.checkBox.setChecked(listener.isItemSelected(position));
        return convertView;
    }

    private class ViewHolder {
        View icon;
        TextView nameView;
        TextView descriptionView;
        OPCheckBox checkBox;
    }
}
