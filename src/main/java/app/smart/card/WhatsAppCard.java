/*
 * Follows the same static scan, cancel and clean flow as QqCard, with its own scanStarted and
 * rubbishHolder fields. Here the scan is limited by the package name passed to scan4app, and the
 * tag 113 is used for the scan callback, the clean callback and the error report. buildCard
 * selects entries by another rule: an entry with group ids counts only if one of them is 4002, and
 * only entries without group ids fall back to isSuggest. The card's description is empty.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.fragment.WhatsAppCardFragment;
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

import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

public class WhatsAppCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    public static boolean scanStarted;
    public static RubbishHolder rubbishHolder;

    /**
     * Acts only while scanStarted is true, and passes the same 2 to cancelScan that QqCard does.
     */
    public static void cancelScan() {
        if (scanStarted) {
            CardMaker.getCleanManager().cancelScan(2);
        }
    }

    /**
     * Returns null when the holder or its installed-rubbish map is null, or when the qualifying
     * sizes sum to 0; otherwise it returns a new card sized by that sum.
     */
    public static WhatsAppCard buildCard() {
        WhatsAppCard result = null;
        if (rubbishHolder != null && rubbishHolder.getmInstallRubbishes() != null) {
            List<RubbishEntity> entities = new ArrayList<>(rubbishHolder.getmInstallRubbishes().values());
            long totalSize = 0L;
            for (RubbishEntity rubbishEntity : entities) {
                boolean inGroup = false;
                Integer[] groupIds = rubbishEntity.getmGroupIds();
                // A non-empty group array decides on its own, so a suggested entry is left out
                // unless one of its ids is 4002. For example, ids {4001} with isSuggest true add
                // nothing, while null or empty ids with isSuggest true add the entry's size.
                if (groupIds != null && groupIds.length > 0) {
                    for (Integer groupId : groupIds) {
                        // The Integer is unboxed here, so values are compared, not references.
                        if (groupId == 4002) {
                            inGroup = true;
                        }
                    }
                } else if (rubbishEntity.isSuggest()) {
                    inGroup = true;
                }

                if (inGroup) {
                    totalSize += rubbishEntity.getSize();
                }
            }

            if (totalSize > 0) {
                result = new WhatsAppCard();
                result.setSize(totalSize);
            }
        }

        return result;
    }

    /**
     * Also clears scanStarted, so a later cancelScan does nothing.
     */
    public static void clearResults() {
        rubbishHolder = null;
        scanStarted = false;
    }

    public static void cleanRubbish() {
        if (rubbishHolder != null) {
            // With no holder, nothing is cleaned or logged.
            boolean ret = CardMaker.getCleanManager().cleanRubbish(rubbishHolder, new CleanCallBack(113));
            Logger.logInfo("cleanWhatsApp result=" + ret);
        }
    }

    public static void startScan() {
        // QqCard passes an empty package name, while this call names one package. The result is
        // logged before the failure check, so refusals are logged too.
        boolean ret = CardMaker.getCleanManager().scan4app("com.whatsapp", new RubbishScanCallback(113));
        Logger.logInfo("WhatsAppCard startScan result=" + ret);
        if (!ret) {
            CardScanner.getInstance().setCardScanError(113);
        }
    }

    @Override
    public String getDescription(Context context) {
        // Always empty, so bindViewHolder sets a blank description.
        return "";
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
        cardView.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_whatsapp_collection));

        // listener
        CardDetailActivity.start(context, cardView, this);
    }

    @Override
    public CardLayout getStyle() {
        return CardType.LIST_ITEM;
    }

    public CharSequence getInfo(Context context) {
        String size = FileOperations.formatSize(context, this.getSize());
        String desc = context.getString(R.string.smart_card_info_junk_files, size);

        return new HighlightFormatter(-1376216).highlight(size, desc);
    }

    @Override
    public int getCardId() {
        // Constant that compareTo orders by; among the ids shown, it falls between 7 and 10.
        return 8;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_whatsapp);
    }

    @Override
    public Fragment getDetailFragment() {
        return WhatsAppCardFragment.newInstance(this);
    }
}
