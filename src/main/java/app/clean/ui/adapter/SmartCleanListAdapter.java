/*
 * Lists rubbish items as rows with a path, a detail line and a checkbox. Checked state is read
 * from the SelectablePresenter for each item object on every bind. setItems replaces the list
 * without notifying the view. getCount returns 0 while no list has been set.
 */
package app.clean.ui.adapter;

import app.clean.model.RubbishItem;
import app.clean.contract.SelectablePresenter;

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

public class SmartCleanListAdapter extends BaseAdapter {

    private List<RubbishItem> items;

    private Context context;

    /**
     * Decides whether each row's checkbox is shown checked.
     */
    private SelectablePresenter selector;

    public SmartCleanListAdapter(Context context, SelectablePresenter selector) {
        this.context = context;
        this.selector = selector;
    }

    /**
     * Keeps the caller's list reference, and the caller must refresh the view afterwards.
     */
    public void setItems(List<RubbishItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_list_item, null);
            holder = new ListViewHolder();
            holder.iconView = convertView.findViewById(R.id.iv_icon);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.descriptionView = convertView.findViewById(R.id.tv_description);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);

            // With clicking off, the box does not consume taps, and only the presenter's answer
            // sets it.
            holder.checkBox.setClickable(false);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        // The icon is hidden with INVISIBLE, so it keeps its space and the text stays aligned.
        holder.iconView.setVisibility(View.INVISIBLE);

        holder.nameView.setText(items.get(position).getPath());

        holder.descriptionView.setText(FileOperations.formatSize(this.context, items.get(position).getTimestamp()));
        // Selection is looked up by item object rather than by position.
        holder.checkBox.setChecked(selector.isCardSelected(items.get(position)));
        return convertView;
    }

    private class ListViewHolder {

        View iconView;

        TextView nameView;

        TextView descriptionView;

        OPCheckBox checkBox;
    }
}
