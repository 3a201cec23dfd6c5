/*
 * Presents the selection of large files held in LargeFileCard.largeFiles, working on that list
 * directly. Each SourceSelection has a checked flag; setSelectAll sums the sizes of checked
 * entries into totalSize and updates the clean button and select-all state in the view.
 * toggleSelectAll checks every entry unless all are already checked, in which case it unchecks
 * them. startClean asks for confirmation, then opens the progress screen with clean type 110 and
 * the selected size.
 */
package app.clean.presenter;

import app.clean.contract.CardPresenter;
import app.clean.contract.CardView;
import app.clean.model.SourceSelection;
import app.smart.card.LargeFileCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

public class LargeFileCleanPresenter implements CardPresenter{
    /**
     * the size of which prepare to clean.
     */
    private long totalSize = 0;
    /**
     * the view.
     */
    private CardView view;


    /**
     * large file clean presenter.
     *
     * @param cardView the presenter's view.
     */
    public LargeFileCleanPresenter(@NonNull CardView cardView) {
        Preconditions.requireNonNull(cardView);
        this.view = cardView;
        this.view.setPresenter(this);
    }

    /**
     * Returns true for an empty list, since no entry is unchecked.
     */
    public boolean isAllSelected() {
        for (SourceSelection item : LargeFileCard.largeFiles) {
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void startClean() {
        if (view.getContext() == null) {
            return;
        }
        // totalSize comes from the last setSelectAll call and is read when the confirmed action
        // runs.
        ViewHelper.confirmThen(view.getContext(), R.string.mart_large_file_clean_message, () -> {
            final Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
            intent.putExtra("clean_type", 110);
            intent.putExtra("total_clean_size", totalSize);
            IntentSerialNumber.setSerialNumber(intent, view.getCardData());
            view.getContext().startActivity(intent);
            if (view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).finish();
            }
        });
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void refresh() {
        // Unchecks every entry; the view's button and select-all state change only on a later
        // setSelectAll call.
        List<SourceSelection> tmp = LargeFileCard.largeFiles;
        for (SourceSelection el : tmp) {
            el.setChecked(false);
        }
    }

    @Override
    public void toggleSelectAll() {
        // With all checked, e.g. 3 of 3, this is false and every entry is unchecked; otherwise,
        // e.g. 2 of 3, every entry is checked.
        boolean tmpAllSelected = !isAllSelected();
        List<SourceSelection> tmp = LargeFileCard.largeFiles;
        for (SourceSelection el : tmp) {
            el.setChecked(tmpAllSelected);
        }
        setSelectAll(true);

    }

    @Override
    public void setSelectAll(boolean refresh) {
        long size = 0;
        boolean allSel = true;
        boolean anySel = false;
        List<SourceSelection> largeFileItems = LargeFileCard.largeFiles;
        if (largeFileItems != null) {
            for (SourceSelection item : largeFileItems) {
                if (item.isChecked()) {
                    // Sizes add up as a long, e.g. checked entries of 300 and 700 bytes give a
                    // totalSize of 1000.
                    size += item.getSource().size;
                    anySel = true;
                } else {
                    allSel = false;
                }
            }
        }
        this.totalSize = size;
        // When refresh is true, as from toggleSelectAll, finishClean runs on the view before the
        // button and select-all state update.
        if (refresh) {
            view.finishClean();
        }
        view.updateCleanButton(anySel, totalSize);
        view.setSelectAll(allSel);
    }

    @Override
    public void setSelectedItem(SourceSelection item) {
        // The item argument is not read; the totals are recomputed from the whole list.
        setSelectAll(false);
    }
}
