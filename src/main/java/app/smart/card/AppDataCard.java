/*
 * Builds the app-data card from two static lists of scanned entries, one of cached data and one of
 * residual data, and offers static calls that start, cancel and clean a disk scan through
 * CleanManager. The scan and clean calls share CardMaker.rubbishHolder and CardMaker.isScanning
 * with JunkCard. buildCard turns the two lists into one card whose size is their combined
 * suggested bytes. When the card is clicked, the two sums are computed again and decide whether a
 * package-selection screen or the detail screen opens.
 */
package app.smart.card;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import app.clean.fragment.AppDataCardFragment;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CleanCallBack;
import com.ixlalor.smart.service.RubbishScanCallback;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.activity.SelectCleanPackageActivity;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.widget.ItemActionListener;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 * AppData Data junk file card
 */
public class AppDataCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Only entries whose isSuggest is true count toward the card. resetRubbish sets this to null,
     * and a null list then contributes zero.
     */
    public static List<RubbishEntity> cacheRubbish;

    /**
     * Summed together with cacheRubbish in buildCard. The click handler compares the two sums
     * separately.
     */
    public static List<RubbishEntity> residualRubbish;
   

    public AppDataCard() {
    }

    /**
     * Returns null, not an empty card, when neither list has suggested bytes. For example, cache 0
     * and residual 0 give no card, while cache 3 MB and residual 2 MB give a card of size 5 MB.
     */
    public static AppDataCard buildCard() {
        AppDataCard card = null;
        long cacheSize = 0;
        if (cacheRubbish != null) {
            cacheSize = sumSuggestedSize(cacheRubbish);
          
        }
        long residualSize = 0;
        if (residualRubbish != null) {
            residualSize = sumSuggestedSize(residualRubbish);
          
        }
      
        long totalSize = cacheSize + residualSize;
       
        if (totalSize > 0) {
            card = new AppDataCard();
            card.setSize(totalSize);
        }
        return card;
    }

    /**
     * Adds getSize of each suggested entry, and a null list gives 0. For example, suggested
     * entries of 10 and 30 bytes plus an unsuggested entry of 50 give 40. The loop walks a copy
     * rather than the shared static list itself.
     */
    public static long sumSuggestedSize(List<RubbishEntity> list) {
        long sum = 0;
        if (list != null) {
            List<RubbishEntity> copy = new ArrayList<RubbishEntity>(list);
            for (RubbishEntity entity : copy) {
                if (entity.isSuggest()) {
                    sum += entity.getSize();
                }
            }
        }
        return sum;
    }

    /**
     * Cleans CardMaker.rubbishHolder, not the two lists. JunkCard.cleanRubbish cleans the same
     * holder with another callback code.
     */
    public static void cleanRubbish() {
        if (CardMaker.rubbishHolder != null) {
            CleanManager cValue = ManagerCreatorF.getManager(CleanManager.class);
            // Cleans with callback code 104 and only logs the result. The card's own lists are
            // left as they are.
            Logger.logInfo("cleanDisk result=" + cValue.cleanRubbish(CardMaker.rubbishHolder, new CleanCallBack(104)));
        }

    }

    /**
     * Same cancel as JunkCard.cancelScan, guarded by CardMaker.isScanning.
     */
    public static void cancelScan() {
        if (CardMaker.isScanning) {
            CleanManager cValue = ManagerCreatorF.getManager(CleanManager.class);
            cValue.cancelScan(0);
        }

    }

    public static void startScan() {
        // Skips the scan while a holder already exists, so an earlier result prevents a rescan.
        // Unlike JunkCard, no directory list is passed.
        if (CardMaker.rubbishHolder == null) {
            CleanManager cValue = ManagerCreatorF.getManager(CleanManager.class);
            cValue.scanDisk(new RubbishScanCallback(100), null);
        }

    }


    /**
     * After this call, buildCard returns null until the lists are set again.
     */
    public static void resetRubbish() {
        cacheRubbish = null;
        residualRubbish = null;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_app_data);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_app_data);
    }

    public CharSequence getInfo(Context context) {
        // Formats the card size and highlights that same substring inside the info sentence.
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
        // Each card class here has its own id: Junk 2, AppData 4, LessUsed 5, WeChat 6, Large 9,
        // and NoPermission 100 plus an offset.
        return 4;
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder holder) {
        // Binds the holder and applies the edit state before the view fields are filled.
        super.bindViewHolder(holder);

        final SimpleListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_data_collection));
        card.bindItem(this, new ItemActionListener() {
            @Override
            public void onAction(CardItem item) {
                // The sums are recomputed from the lists at click time, not taken from getSize, so
                // changes made since buildCard are reflected.
                long cacheSize = sumSuggestedSize(cacheRubbish);
                long residualSize = sumSuggestedSize(residualRubbish);
                // If one kind has no suggested bytes, the selection screen opens for the other
                // kind. Cache 0 gives task type 106, and otherwise residual 0 gives 105. Both at 0
                // also gives 106. When both are non-zero, the detail activity opens instead.
                if (cacheSize == 0 || residualSize == 0) {
                    Intent intent = new Intent(context, SelectCleanPackageActivity.class);
                    intent.putExtra("task_type",
                            cacheSize == 0 ? 106 : 105);
                    intent.putExtra("can_clean", true);

                    intent.putExtra("description_text", getDescription(context));
                    IntentSerialNumber.setSerialNumber(intent, item);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, CardDetailActivity.class);
                    IntentSerialNumber.setSerialNumber(intent, item);
                    context.startActivity(intent);
                }
            }
        });

    }

    public Fragment getDetailFragment() {
        return AppDataCardFragment.newInstance(this);
    }

}
