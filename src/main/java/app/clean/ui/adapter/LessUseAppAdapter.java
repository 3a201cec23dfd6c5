/*
 * RecyclerView adapter over the static list LessUsedAppCard.lessUsedApps rather than over data
 * passed in. Each row shows an AppEntry's icon, label and formatted size, plus a checkbox. A tap
 * on the row flips the entry's own selected field, mirrors it on the checkbox and reports the
 * entry to the ItemCleanPresenter, so the selection state lives in the AppEntry objects.
 */
package app.clean.ui.adapter;

import app.clean.contract.ItemCleanPresenter;
import app.clean.model.AppEntry;
import app.smart.card.LessUsedAppCard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.lib.widget.button.OPCheckBox;

import java.text.SimpleDateFormat;

public class LessUseAppAdapter extends RecyclerView.Adapter<LessUseAppAdapter.LessUseAppViewHolder> {

    private final ItemCleanPresenter listener;

    public LessUseAppAdapter(ItemCleanPresenter listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(LessUseAppViewHolder holder, int position) {
        holder.bind(listener, position);
    }

    @Override
    public int getItemCount() {
        // Reads the shared static list on every call, so a null list gives zero rows, and changes
        // to the list need a notify to appear.
        return LessUsedAppCard.lessUsedApps == null ? 0 : LessUsedAppCard.lessUsedApps.size();
    }

    @Override
    public LessUseAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // that layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_list_less_use_app_item, parent, false);
        return new LessUseAppViewHolder(view);
    }

    public static class LessUseAppViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameView;
        private TextView sizeView;
        private OPCheckBox checkBox;

        static {
            new SimpleDateFormat();
        }

        private LessUseAppViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(android.support.coreui.R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            checkBox = (OPCheckBox) itemView.findViewById(R.id.checkbox);
        }

        private void bindItem(ItemCleanPresenter listener, AppEntry appEntry) {
            checkBox.setChecked(appEntry.selected);
            // The assignment inside the expression flips appEntry.selected and yields the new
            // value; for example, false becomes true and the box is checked. The presenter is
            // called after the flip, so it sees the updated flag.
            itemView.setOnClickListener(v -> {
                boolean selected = (appEntry.selected = !appEntry.selected);
                checkBox.setChecked(selected);
                listener.setSelectedItem(appEntry);
            });
        }

        void bind(ItemCleanPresenter listener, int position) {
            // The position indexes straight into the static list, so the list must not shrink
            // between the count and the bind without a notify.
            AppEntry appEntry = LessUsedAppCard.lessUsedApps.get(position);
            icon.setImageDrawable(appEntry.icon);
            nameView.setText(appEntry.label);
            sizeView.setText(FileOperations.formatSize(sizeView.getContext(), appEntry.size));
            bindItem(listener, appEntry);
        }
    }
}
