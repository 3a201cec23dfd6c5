/*
 * Builds the large-file card from a static list of scanned files, each wrapped with a checked
 * flag. A scan is started through FileLoadManager for the Large category, and static flags track
 * whether a scan has started and whether a cancel was requested. Deletion takes only the checked
 * files and runs a background task on the application's default executor. The card's size covers
 * every listed file, checked or not.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.model.SourceSelection;
import app.clean.fragment.LargeFilesFragment;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.selection.CategoryCache;
import com.ixlalor.filemanager.task.FileLoadManager;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.MediaCategories.Category;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.service.CardScanner;
import com.ixlalor.smart.service.FileListCallback;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.util.DeleteFilesTask;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * Large file card
 */
public class LargeFileCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Scanned large files.
     */
    public static List<SourceSelection> largeFiles;

    /**
     * Set to null by buildCard. startScan cancels it first when it is present.
     */
    private static FileLoadManager scanTask;
    /**
     * Blocks a second scan. This class never sets it back to false.
     */
    public static boolean scanStarted = false;
    /**
     * Set when cancelling the scan is requested
     */
    public static boolean cancelRequested = false;

    /**
     * Private, so instances come only from buildCard.
     */
    private LargeFileCard() {
    }

    /**
     * Every entry counts whether checked or not: files of 100, 200 and 50 MB give 350 MB. A null
     * or empty list gives null. It also drops the scanTask reference.
     */
    public static LargeFileCard buildCard() {
        LargeFileCard card = null;
        scanTask = null;
        if (largeFiles != null && !largeFiles.isEmpty()) {
            card = new LargeFileCard();
            long sum = 0;
            for (SourceSelection ss : largeFiles) {
                sum += ss.getSource().size;
            }
            card.setSize(sum);
        }
        return card;
    }

    /**
     * Delete the checked files in the card.
     */
    public static void deleteSelected(Context context) {
        // A null or empty list returns before any task is created.
        if (largeFiles == null || largeFiles.isEmpty()) {
            return;
        }
        List<FileItem> selection = new ArrayList<FileItem>();
        for (SourceSelection ss : largeFiles) {
            if (ss.isChecked()) {
                selection.add(ss.getSource());
            }
        }

        // Deletes only the checked files, with task code 110, asynchronously on the default
        // executor. The largeFiles list itself is not changed here.
        DeleteFilesTask deleteTask = new DeleteFilesTask(context, 110,
                selection);
        deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }


    public static void startScan(Context context) {
        if (scanTask != null) {
            scanTask.cancelAll();
        }
        // Only the first call starts loading. Any later call reports scan error 112 instead,
        // because the flag stays true.
        if (!scanStarted) {
            scanStarted = true;
            // Clears any earlier cancel request so it does not carry over to this new scan.
            cancelRequested = false;

            // Invalidates the cached Large category first, so the loader reads fresh results
            // instead of cached ones.
            CategoryCache.getInstance().invalidate(Category.Large);
            new FileLoadManager(context, Category.Large).loadFiles(new FileListCallback(), null, false);

        } else {
            CardScanner.getInstance().setCardScanError(
                    112);
        }
    }

    public static void requestCancel() {
        // Only sets the flag. Nothing in this class stops a running scan.
        cancelRequested = true;
    }

    public static void resetFiles() {
        largeFiles = null;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_large_files);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_large_files);
    }

    public CharSequence getInfo(Context context) {
        String size = FileOperations.formatSize(context, getSize());
        return new HighlightFormatter(-1376216).highlight(size,
                context.getString(R.string.smart_card_info_junk_files, size));
    }

    @Override
    public CardLayout getStyle() {
        return CardType.LIST_ITEM;
    }

    @Override
    public int getCardId() {
        // Card id 9.
        return 9;
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder holder) {
        super.bindViewHolder(holder);

        final SimpleListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_file_collection));
        CardDetailActivity.start(context, card, this);
    }

    public Fragment getDetailFragment() {
        return LargeFilesFragment.newInstance(this);
    }

}
