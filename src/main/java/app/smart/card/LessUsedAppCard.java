/*
 * Builds the less-used-app card from a static list of app entries and starts a background loader
 * to find those apps. The loader runs only once and only with usage-stats permission, and static
 * flags record whether a scan started and whether a cancel was requested. The card's size is the
 * sum of every listed app's size. Uninstalling runs a package-deletion task on the application's
 * default executor.
 */
package app.smart.card;

import android.content.Context;
import android.support.v4.app.Fragment;

import app.clean.model.AppEntry;
import app.clean.fragment.LessUseAppFragment;
import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.service.CardScanner;
import com.ixlalor.smart.service.LessUseAppLoader;
import com.ixlalor.smart.ui.activity.CardDetailActivity;
import com.ixlalor.smart.ui.util.DeletePackagesTask;
import com.ixlalor.smart.ui.util.HighlightFormatter;
import com.ixlalor.smart.ui.util.SystemInfoUtils;
import com.ixlalor.smart.widget.SimpleListItemCardView;

import java.util.List;

/**
 * Less-Use App detector
 */
public class LessUsedAppCard extends BaseCard<SimpleListItemCardView.SimpleListItemViewHolder> {

    /**
     * Found apps. buildCard returns null while this is null or empty, and resetApps restores null.
     */
    public static List<AppEntry> lessUsedApps;

    /**
     * Set once by startScan. This class never clears it.
     */
    public static boolean scanStarted = false;
    /**
     * Set when cancelling the scan is requested
     */
    public static boolean cancelRequested = false;

    private LessUsedAppCard() {
    }

    /**
     * Sums the size field of every entry; apps of 40, 15 and 5 MB give 60 MB.
     */
    public static LessUsedAppCard buildCard() {
        LessUsedAppCard card = null;
        if (lessUsedApps != null && !lessUsedApps.isEmpty()) {
            card = new LessUsedAppCard();
            long sum = 0;
            for (AppEntry app : lessUsedApps) {
                sum += app.size;
            }
            card.setSize(sum);
        }
        return card;
    }

    public static void uninstallSelected(Context context) {
        // A null or empty list returns early, so no task starts.
        if (lessUsedApps == null || lessUsedApps.isEmpty()) {
            return;
        }

        DeletePackagesTask deleteTask = new DeletePackagesTask(context);
        deleteTask.executeOnExecutor(FilemanagerApplication.defaultExecutor);
    }


    public static void startScan(Context context) {
        // Starting needs both conditions: no earlier start, and usage-stats permission. Either
        // failure reports the same error 112, so the caller cannot tell them apart.
        if (!scanStarted
                && SystemInfoUtils.hasUsageStatsPermission(context)) {
            scanStarted = true;
            // Clears any earlier cancel request before the new loader runs.
            cancelRequested = false;
            LessUseAppLoader mLessUseAppLoader = new LessUseAppLoader(context);
            mLessUseAppLoader.executeOnExecutor(FilemanagerApplication.defaultExecutor);

        } else {
            CardScanner.getInstance().setCardScanError(
                    112);
        }
    }

    public static void requestCancel() {
        // Only sets the flag. The running loader is not touched here.
        cancelRequested = true;
    }

    public static void resetApps() {
        lessUsedApps = null;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.smart_card_title_less_use_app);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.smart_card_description_less_use_app);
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
        // Card id 5.
        return 5;
    }

    @Override
    public void bindViewHolder(SimpleListItemCardView.SimpleListItemViewHolder holder) {
        super.bindViewHolder(holder);

        final SimpleListItemCardView card = holder.cardView;
        final Context context = card.getContext();
        card.setTitle(getTitle(context));
        card.setInfo(getInfo(context));
        card.setDescription(getDescription(context));
        card.setIcon(context.getDrawable(R.drawable.smart_avatar_mini_app_uninstall));
        CardDetailActivity.start(context, card, this);
    }

    public Fragment getDetailFragment() {
        return LessUseAppFragment.newInstance(this);
    }

}
