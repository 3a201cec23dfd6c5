/*
 * ListView adapter for RubbishItem rows in which the user ticks items directly. Each row shows the
 * path, a description built from a string resource with the name and the formatted timestamp
 * value, and a checkbox. Reading the selection uses the item object, while writing it uses the
 * position, so the presenter has to map both the same way.
 */
package app.clean.ui.adapter;

import app.clean.contract.CardListPresenter;
import app.clean.model.RubbishItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.lib.widget.button.OPCheckBox;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

/**
 * 列表适配器
 */
public class FileListAdapter extends BaseAdapter {

    private Context context;

    private List<RubbishItem> items;

    private CardListPresenter listener;

    public FileListAdapter(Context context, CardListPresenter listener){

        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying; the caller must call notifyDataSetChanged.
     */
    public void setItems(List<RubbishItem> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        // No list means zero rows, so getView never reads a null list.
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

        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.smart_clean_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
            holder.checkBox = (OPCheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
            // Applied once, when a new row is inflated, so recycled rows keep the larger touch
            // area.
            ViewHelper.expandCheckBoxTouchArea(holder.checkBox);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(items.get(position).getPath());
        // The resource string receives the name first and the formatted timestamp value second,
        // and the placeholder order in the resource must match.
        String description = context.getString(R.string.smart_clean_total_selected,
                items.get(position).getName(),
                FileOperations.formatSize(context, items.get(position).getTimestamp()));
        holder.descriptionView.setText(description);
        holder.checkBox.setChecked(listener.isItemSelected(items.get(position)));
        // The listener is replaced on every bind so that the captured position matches the row
        // this recycled view now shows. When it runs, the box has already toggled itself, so
        // isChecked is the new state. The presenter stores it by position, and refreshView then
        // redraws.
        holder.checkBox.setOnClickListener(v -> {
            OPCheckBox checkBox = (OPCheckBox) v;
            listener.setItemSelected(position, checkBox.isChecked());
            listener.refreshView();
        });
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView descriptionView;
        OPCheckBox checkBox;
    }
}
