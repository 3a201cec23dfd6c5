/*
 * Builds the WeChat junk card from a static RubbishHolder filled by an app-specific scan, and
 * provides static scan, cancel and clean calls on CardMaker's clean manager. An entry counts
 * toward the card if it is suggested or belongs to any group id above 1000. Cleaning passes that
 * same holder to the manager with callback code 102. resetRubbish clears the holder and the
 * started flag together.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.fragment.GroupCardFragment;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CardScanner;
import com.ixlalor.smart.service.CleanCallBack;
import com.ixlalor.smart.service.RubbishScanCallback;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.ArrayList;
import java.util.List;

import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

/**
 * WeChat data junk file card
 */
public class WeChatCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Result of the app scan. It is null until set and is cleared by resetRubbish.
     */
    public static RubbishHolder wechatRubbish;
    /**
     * Gates cancelScan, and resetRubbish sets it back to false.
     */
    public static boolean scanStarted = false;

    public WeChatCard() {
    }

    /**
     * Sums the installed-app entries taken from a copy of the holder's map values. For example, a
     * 40 MB entry with group ids 5 and 1200 counts although not suggested. A 10 MB entry with only
     * id 5 counts only if suggested. A card appears only when the sum is above zero.
     */
    public static WeChatCard buildCard() {
        WeChatCard card = null;
        boolean hasWeb = false;
        long sum = 0;
        if (wechatRubbish != null && wechatRubbish.getmInstallRubbishes() != null) {
            List<RubbishEntity> copy = new ArrayList<RubbishEntity>(wechatRubbish
                            .getmInstallRubbishes().values());
            for (RubbishEntity entity : copy) {
                boolean accept = false;
                // Reset for each entry, so one group id above 1000 affects only its own entry.
                hasWeb = false;
                Integer[] ruleids = entity.getmGroupIds();
                if (ruleids != null) {
                    for (Integer ruleid : ruleids) {
                        // The test is strictly greater, so a group id of exactly 1000 does not
                        // count.
                        if (ruleid > 1000) {
                            hasWeb = true;
                        }
                    }
                }
                if (hasWeb || entity.isSuggest()) {
                    accept = true;
                }

                if (accept) {
                    sum += entity.getSize();
                }
            }
        }
        if (sum > 0) {
            card = new WeChatCard();
            card.setSize(sum);
        }
        return card;
    }

    public static void cleanRubbish() {
        if (wechatRubbish != null) {
            CleanManager cValue = CardMaker.getCleanManager();
            // Cleans the whole WeChat holder with callback code 102 and logs the result.
            Logger.logInfo("cleanWeChat result=" + cValue.cleanRubbish(wechatRubbish, new CleanCallBack(102)));
        }

    }

    public static void cancelScan() {
        if (scanStarted) {
            // Cancels with argument 2, where the disk-scan cards pass 0.
            CardMaker.getCleanManager().cancelScan(2);
        }

    }

    public static void startScan() {

        // Scans with an empty string and callback code 102. A false result is reported as scan
        // error 102, the same code.
        boolean scanned = CardMaker.getCleanManager().scan4app("",
                new RubbishScanCallback(102));
        Logger.logInfo("EwAppCard startScan result=" + scanned);

        if (!scanned) {
            CardScanner.getInstance().setCardScanError(102);
        }

    }


    /**
     * Also clears scanStarted, so cancelScan does nothing until the flag is set again.
     */
    public static void resetRubbish() {
        wechatRubbish = null;
        scanStarted = false;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_wechat);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_wechat);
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
        // Card id 6.
        return 6;
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder holder) {
        super.bindViewHolder(holder);

        final SimpleListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_webchat_collection));
        CardDetailActivity.start(context, card, this);
    }

    public Fragment getDetailFragment() {
        return GroupCardFragment.newInstance(this);
    }
}
