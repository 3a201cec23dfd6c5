/*
 * Turns a shared static list of old-file selections into a list-item card and starts deletion of
 * the checked entries. buildCard and reportSelected both read oldFileItems, so the list must be
 * filled before either does anything, and clearItems drops it. The card's size is the sum of every
 * entry's file size, checked or not. A card renders its title, highlighted size and description
 * into a SimpleListItemCardView, and OldFilesFragment supplies its detail view.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.model.SourceSelection;
import app.clean.fragment.OldFilesFragment;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.util.DeleteFilesTask;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.ArrayList;
import java.util.List;

public class OldFilesCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Shared by all instances; null or empty means buildCard returns null and reportSelected does
     * nothing.
     */
    public static List<SourceSelection> oldFileItems;

    /**
     * Collects the source FileItem of each checked selection and hands them to a DeleteFilesTask
     * on the application's default executor. The selection list is left in place, and the task is
     * still started when no entry is checked.
     */
    public static void reportSelected(Context applicationContext) {
        if (oldFileItems != null && !oldFileItems.isEmpty()) {
            List<FileItem> toClean = new ArrayList<>();
            for (SourceSelection p : oldFileItems) {
                if (p.isChecked()) {
                    toClean.add(p.getSource());
                }
            }
            new DeleteFilesTask(applicationContext, 111, toClean).executeOnExecutor(FilemanagerApplication
                    .defaultExecutor);
        }
    }

    public static void prepare() {
    }

    /**
     * Returns null when there are no selections; otherwise a new card sized by the total, e.g.
     * entries of 3000 and 500 bytes give 3500.
     */
    public static OldFilesCard buildCard() {
        OldFilesCard result = null;
        if (oldFileItems != null && !oldFileItems.isEmpty()) {
            result = new OldFilesCard();
            long totalSize = 0L;
            for (SourceSelection p : oldFileItems) {
                totalSize += p.getSource().size;
            }
            result.setSize(totalSize);
        }

        return result;
    }

    public static void clearItems() {
        oldFileItems = null;
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_old_files);
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder target) {
        super.bindViewHolder(target);

        SimpleListItemCardView cardView = target.cardView;

        Context context = cardView.getContext();

        // title
        cardView.setTitle(this.getTitle(context));
        // info
        cardView.setInfo(this.getInfo(context));
        // desc
        cardView.setDescription(this.getDescription(context));
        cardView.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_old_file_collection));

        // listener
        CardDetailActivity.start(context, cardView, this);
    }

    @Override
    public CardLayout getStyle() {
        return CardType.LIST_ITEM;
    }

    public CharSequence getInfo(Context context) {
        // The same formatted size string is inserted into the info text and passed to
        // HighlightFormatter as the part to mark.
        String size = FileOperations.formatSize(context, this.getSize());
        String desc = context.getString(R.string.smart_card_info_junk_files, size);

        return new HighlightFormatter(-1376216).highlight(size, desc);
    }

    @Override
    public int getCardId() {
        // Constant that compareTo orders by; of the cards shown here, it is the highest, so this
        // card sorts last.
        return 10;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_old_files);
    }

    @Override
    public Fragment getDetailFragment() {
        return OldFilesFragment.newInstance(this);
    }
}
