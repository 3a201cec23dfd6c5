/*
 * Header row for a picture section. The same title text goes on a plain label and on a checkbox,
 * and setCheckMode makes exactly one of the two visible.
 */
package com.ixlalor.filemanager.classification.picture;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.lib.widget.button.OPCheckBox;

public class PictureSectionViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private OPCheckBox checkBox;

    PictureSectionViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.section_time);
        checkBox = itemView.findViewById(R.id.section_time_check);
    }

    public OPCheckBox getCheckBox() {
        return checkBox;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        checkBox.setText(title);
    }

    public void setCheckMode(boolean isChecked) {
        // When true, the checkbox replaces the label, and when false the label returns.
        titleView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        checkBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
