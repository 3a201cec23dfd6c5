/*
 * Shows SourceSelection items as rows of SmartCommonFileLayout. Each layout receives its item
 * together with the shared click listener on every bind. The list is supplied at construction, and
 * a null list yields zero rows.
 */
package app.clean.ui.adapter;

import app.clean.model.SourceSelection;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.widget.SmartCommonFileLayout;

import java.util.List;

public class SmartFileAdapter extends RecyclerView.Adapter<SmartFileAdapter.FileViewHolder> {
    private final List<SourceSelection> items;
    private final OnFileClickListener listener;

    public SmartFileAdapter(List<SourceSelection> items, OnFileClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        SourceSelection item = items.get(position);
        // The layout handles display, and the adapter hands it the same listener for every row.
        holder.layout.bind(item, listener);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.smart_list_common_file_item, parent, false);
        return new FileViewHolder(view);
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private SmartCommonFileLayout layout;

        private FileViewHolder(View itemView) {
            super(itemView);
            // The cast requires the inflated layout's root to be a SmartCommonFileLayout.
            this.layout = (SmartCommonFileLayout) itemView;
        }
    }

    /**
     * Receives the SourceSelection of a clicked row. The adapter only passes this listener on to
     * each layout.
     */
    public interface OnFileClickListener {
        void onItemClick(SourceSelection item);
    }
}
