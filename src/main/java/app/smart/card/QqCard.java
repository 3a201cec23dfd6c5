/*
 * Turns the clean manager's rubbish scan results, held in a static RubbishHolder, into a list-item
 * card, and starts the scan, its cancellation and the clean. startScan calls scan4app with an
 * empty package name and a RubbishScanCallback tagged 101, and reports the same tag to CardScanner
 * when the call returns false. cleanRubbish passes the whole holder with a CleanCallBack tagged
 * 101. buildCard counts only entries with a group id above 2000 or marked as suggested, and
 * clearResults resets both static fields.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.fragment.GroupCardFragment2;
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

public class QqCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    public static boolean scanStarted;
    public static RubbishHolder rubbishHolder;

    /**
     * Acts only while scanStarted is true, and passes 2 to cancelScan.
     */
    public static void cancelScan() {
        if (scanStarted) {
            CardMaker.getCleanManager().cancelScan(2);
        }
    }

    /**
     * Copies the installed-rubbish map's values into a list and sums the sizes of qualifying
     * entries. Returns null when the holder or its map is null, or when the total is 0, as when no
     * entry qualifies.
     */
    public static QqCard buildCard() {
        QqCard result = null;
        if (rubbishHolder != null && rubbishHolder.getmInstallRubbishes() != null) {
            List<RubbishEntity> entities = new ArrayList<>(rubbishHolder.getmInstallRubbishes().values());
            long totalSize = 0L;
            for (RubbishEntity rubbishEntity : entities) {
                boolean inGroup = false;
                Integer[] groupIds = rubbishEntity.getmGroupIds();
                if (groupIds != null) {
                    for (Integer groupId : groupIds) {
                        // Any one id above 2000 is enough, and a later lower id cannot reset
                        // inGroup, so an entry is counted at most once.
                        if (groupId > 2000) {
                            inGroup = true;
                        }
                    }
                }

                // Being suggested qualifies an entry on its own, whatever its group ids. For
                // example, 5 MB with group 2001, 3 MB suggested with no groups and 1 MB with group
                // 1000 and not suggested give 8 MB.
                if (inGroup || rubbishEntity.isSuggest()) {
                    totalSize += rubbishEntity.getSize();
                }
            }

            if (totalSize > 0) {
                result = new QqCard();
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
        // With no holder, nothing is cleaned and nothing is logged.
        if (rubbishHolder != null) {
            boolean ret = CardMaker.getCleanManager().cleanRubbish(rubbishHolder, new CleanCallBack(101));
            Logger.logInfo("cleanXX result=" + ret);
        }
    }

    public static void startScan() {
        boolean ret = CardMaker.getCleanManager().scan4app("", new RubbishScanCallback(101));
        // On a false return, the error is recorded with CardScanner under the same 101 tag the
        // callback carries.
        if (!ret) {
            CardScanner.getInstance().setCardScanError(101);
        }
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_qq);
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
        cardView.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_qq_collection));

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
        // Constant that compareTo orders by; among the ids shown, it falls between 3 and 8.
        return 7;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_qq);
    }

    @Override
    public Fragment getDetailFragment() {
        return GroupCardFragment2.newInstance(this);
    }
}
