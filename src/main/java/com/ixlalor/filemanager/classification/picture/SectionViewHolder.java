package com.ixlalor.filemanager.classification.picture;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPCheckBox;

/**
 * A day header of the picture grid: its title and, while selecting, the box that selects the day.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    private final OPCheckBox checkBox;

    public SectionViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.section_title);
        checkBox = itemView.findViewById(R.id.section_checkbox);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public OPCheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckMode(boolean checkMode) {
        checkBox.setVisibility(checkMode ? View.VISIBLE : View.GONE);
    }
}
