/*
 * Builds the quick junk-clean card from a static list of scanned entries and provides static scan,
 * cancel and clean calls on CardMaker's clean manager. The holder it scans into and cleans is the
 * same CardMaker.rubbishHolder that AppDataCard uses. Binding fills the list-item view, shows the
 * recommend marker and wires a clean button. That button marks the suggested entries and opens a
 * progress screen with their total size.
 */
package app.smart.card;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import app.clean.fragment.JunkFilesFragment;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CardScanner;
import com.ixlalor.smart.service.CleanCallBack;
import com.ixlalor.smart.service.RubbishScanCallback;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishEntity;

/**
 * Junk file card
 */
public class JunkCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Entries from the junk scan. A null value means no card, and resetRubbish restores null.
     */
    public static List<RubbishEntity> junkRubbish;

    public JunkCard() {
    }

    /**
     * Unlike AppDataCard and WeChatCard, any non-null list yields a card, even when no entry is
     * suggested. An empty list, for example, gives a card of size 0. Only suggested entries add to
     * the size, and they are summed over a copy.
     */
    public static JunkCard buildCard() {
        JunkCard card = null;
        if (junkRubbish != null) {
            card = new JunkCard();
            List<RubbishEntity> copy = new ArrayList<RubbishEntity>(junkRubbish);
            long sum = 0;
            for (RubbishEntity entity : copy) {
                if (entity.isSuggest()) {
                    sum += entity.getSize();
                }
            }
            card.setSize(sum);
        }
        return card;
    }

    public static void cleanRubbish() {
        if (CardMaker.rubbishHolder != null) {
            CleanManager cValue = CardMaker.getCleanManager();
            // Cleans the shared holder with callback code 103, the same code the clean button puts
            // in its intent.
            Logger.logInfo("cleanDisk result=" + cValue.cleanRubbish(CardMaker.rubbishHolder, new CleanCallBack(103)));
        }

    }

    public static void cancelScan() {
        if (CardMaker.isScanning) {
            CardMaker.getCleanManager().cancelScan(0);
        }

    }

    public static void startScan() {
        // Skips the scan while a holder exists. Otherwise it passes CardScanner's backup
        // directories to scanDisk and logs the returned result.
        if (CardMaker.rubbishHolder == null) {
            Logger.logInfo("JunkFilesCard startScan result=" + CardMaker.getCleanManager().scanDisk(
                    new RubbishScanCallback(100), CardScanner.getInstance().getBackupDirs()));
        }

    }

    public static void resetRubbish() {
        junkRubbish = null;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_junk);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_junk);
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
        // Card id 2, distinct from the other cards in this package.
        return 2;
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder holder) {
        super.bindViewHolder(holder);

        final SimpleListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        // Among the cards shown here, only this one makes the recommend marker visible.
        card.setRecommendVisibility(View.VISIBLE);
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_quick_clean));

        CardDetailActivity.start(context, card, this);

        // Walks the live list rather than a copy, sets status 1 on each suggested entry and totals
        // the sizes. For example, suggested entries of 20 MB and 5 MB next to an unsuggested 100
        // MB give a total_clean_size of 25 MB, and two entries get status 1.
        card.bindCleanClick(this, item -> {
            List<RubbishEntity> cleanList = new ArrayList<RubbishEntity>();
            long cleanSum = 0;
            if (junkRubbish != null) {
                for (RubbishEntity junk : junkRubbish) {
                    if (junk.isSuggest()) {
                        cleanList.add(junk);
                        junk.setStatus(1);
                        cleanSum += junk.getSize();
                    }
                }
            }

            Intent intent = new Intent(context, CleanProgressActivity.class);
            // Same code, 103, as the CleanCallBack in cleanRubbish.
            intent.putExtra("clean_type", 103);
            intent.putExtra("total_clean_size", cleanSum);

            // The serial number is taken from the card itself, not from the clicked item as in
            // AppDataCard.
            IntentSerialNumber.setSerialNumber(intent, JunkCard.this);
            context.startActivity(intent);
        });
    }

    public Fragment getDetailFragment() {
        return JunkFilesFragment.newInstance(this);
    }
}
