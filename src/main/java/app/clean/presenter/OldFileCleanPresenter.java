/*
 * Presents the selection of old files held in OldFilesCard.oldFileItems, working on that list
 * directly. Each SourceSelection has a checked flag; setSelectAll recomputes totalSize from the
 * checked entries and updates the clean button and select-all state in the view, and refresh,
 * toggleSelectAll and setSelectedItem all end with that call. toggleSelectAll checks every entry
 * unless all are already checked, in which case it unchecks them. startClean asks for
 * confirmation, then opens the progress screen with clean type 111.
 */
package app.clean.presenter;

import app.clean.contract.CardPresenter2;
import app.clean.contract.CardView2;
import app.clean.model.SourceSelection;
import app.smart.card.OldFilesCard;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

public class OldFileCleanPresenter implements CardPresenter2{
    /**
     * the size of which prepare to clean.
     */
    private long totalSize = 0;
    /**
     * the view.
     */
    private CardView2 view;


    /**
     * oldfile cleanpresenter.
     *
     * @param cardView the presenter's view.
     */
    public OldFileCleanPresenter(@NonNull CardView2 cardView) {
        Preconditions.requireNonNull(cardView);
        this.view = cardView;
        this.view.setPresenter(this);
    }

    /**
     * An empty list counts as all selected.
     */
    public boolean isAllSelected() {
        for (SourceSelection item : OldFilesCard.oldFileItems) {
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
        // The lambda reads totalSize when the user confirms, not when startClean is called.
        ViewHelper.confirmThen(view.getContext(), R.string.mart_old_file_clean_message, () -> {
            final Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
            intent.putExtra("clean_type", 111);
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
        // Clears every check, then updates the view with a total of zero.
        List<SourceSelection> tmp = OldFilesCard.oldFileItems;
        for (SourceSelection el : tmp) {
            el.setChecked(false);
        }
        setSelectAll(false);
    }

    @Override
    public void toggleSelectAll() {
        // E.g. with 2 of 5 checked this is true and all five become checked; with 5 of 5 it is
        // false and all are unchecked.
        boolean tmpAllSelected = !isAllSelected();
        List<SourceSelection> data = OldFilesCard.oldFileItems;
        for (SourceSelection item : data) {
            item.setChecked(tmpAllSelected);
        }
        setSelectAll(true);
    }

    @Override
    public void setSelectAll(boolean refresh) {
        long size = 0;
        boolean allSel = true;
        boolean anySel = false;
        List<SourceSelection> oldFileItems = OldFilesCard.oldFileItems;
        // The list must be non-null here; the sum covers only checked entries.
        for (SourceSelection item : oldFileItems) {
            if (item.isChecked()) {
                size += item.getSource().size;
                anySel = true;
            } else {
                allSel = false;
            }
        }

        this.totalSize = size;
        // Only the toggle path passes true, which also calls finishClean on the view.
        if (refresh) {
            view.finishClean();
        }
        view.updateCleanButton(anySel, totalSize);
        view.setSelectAll(allSel);
    }

    @Override
    public void setSelectedItem(SourceSelection item) {
        // The totals come from the whole list; the item argument is not used.
        setSelectAll(false);
    }
}
