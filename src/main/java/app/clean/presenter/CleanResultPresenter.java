/*
 * Drives the clean-result screen. handleIntent reads the clean type, total size and source card
 * serial number from the launching intent, startClean passes the type to CardMaker.sendClean, and
 * onEvent follows progress and completion events. On completion it resets the results held by the
 * card that matches the type, reports the clean to analytics, shows the size and broadcasts a
 * refresh to the file manager package. postCleanFinished afterwards posts an Index event for the
 * source card. handleIntent must run before the other calls; otherwise cleanType stays 0 and
 * completion only reaches the default case.
 */
package app.clean.presenter;

import app.clean.contract.ShareablePresenter;
import app.clean.contract.ShareableView;
import app.event.Index;
import app.event.Range;
import app.smart.card.AppDataCard;
import app.smart.card.JunkCard;
import app.smart.card.QqCard;
import app.smart.card.WeChatCard;
import app.smart.card.WhatsAppCard;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.util.AnalyticsTracker;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.IntentSerialNumber;

import org.greenrobot.eventbus.EventBus;

public class CleanResultPresenter implements ShareablePresenter {
    private ShareableView view;
    /**
     * Clean type code from the clean_type extra; it picks the card reset on completion, e.g. 103
     * resets JunkCard and then calls clearCache.
     */
    private int cleanType;
    private long totalSize = 0;
    /**
     * Serial number of the card that started the clean; postCleanFinished looks this id up in
     * CardManager.
     */
    private int source = 0;
    /**
     * Last progress from a type 2 event; handleIntent pushes it to the view, so a fresh presenter
     * shows 0.
     */
    private int progress;

    /**
     * the clean action is finished.
     */
    private boolean finished = false;


    /**
     * CleanResultPresenter.
     * @param shareableView view
     */
    public CleanResultPresenter(@NonNull ShareableView shareableView) {
        this.view = shareableView;
    }


    /**
     * drops the card maker's cached result once no junk, cache or residual results are left.
     */
    private void clearCache() {
        // rubbishHolder is dropped only when all three results are null. A type 103 or 104 clean
        // therefore keeps it while another of those cards still holds results.
        if (JunkCard.junkRubbish == null && AppDataCard.cacheRubbish == null && AppDataCard.residualRubbish == null) {
            CardMaker.rubbishHolder = null;
        }
    }

    @Override
    public void startClean() {
        CardMaker.sendClean(view.getContext(), cleanType);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void postCleanFinished() {
        // Posts nothing before a completion event, or when CardManager no longer holds the source
        // card.
        if (finished && CardManager.getInstance().findCardById(source) != null) {
            EventBus.getDefault().post(new Index(source));
        }
    }

    @Override
    public void onResume() {

    }


    @Override
    public void onEvent(Range event) {
        // event.first picks the kind: 2 carries progress in event.second, 4 marks completion, and
        // any other value is ignored.
        switch (event.first) {
            case 2:
                progress = event.second;
                view.showProgress(progress);
                break;
            case 4:
                //the clean action has finished.
                //resets the cleaned results and reports the clean.
                switch (cleanType) {
                    case 101:
                        QqCard.clearResults();
                        AnalyticsTracker.reportSuggestionCleanClick();
                        break;
                    case 102:
                        WeChatCard.resetRubbish();
                        AnalyticsTracker.reportIntelligentCleanClick();
                        break;
                    case 103:
                        JunkCard.resetRubbish();
                        clearCache();
                        AnalyticsTracker.reportQuickCleanClick();
                        break;
                    case 104:
                        AppDataCard.resetRubbish();
                        clearCache();
                        AnalyticsTracker.reportAppDataClean();
                        break;
                    case 106:
                        AnalyticsTracker.reportUninstallAppClean();
                        break;
                    case 113:
                        WhatsAppCard.clearResults();
                        AnalyticsTracker.reportWhatsappClean();
                        break;
                    case 108:
                        AnalyticsTracker.reportSimilarCleanClick();
                        AnalyticsTracker.reportPhotoCleanClick();
                        break;
                    case 109:
                        AnalyticsTracker.reportScreenshotCleanClick();
                        AnalyticsTracker.reportPhotoCleanClick();
                        break;
                    default:
                        break;
                }
                // Set before showSize so that a later postCleanFinished posts the Index event.
                finished = true;
                // This is the size passed in through the intent, not an amount measured by the
                // clean.
                view.showSize(totalSize);
                sendRefreshBroadcast();
                break;
        }
    }

    private void sendRefreshBroadcast() {
        // The broadcast needs a context, so it is skipped when the view or its context is gone.
        if (view != null && view.getContext() != null) {
            Intent in = new Intent();
            in.setAction("filemanager.refreshaction.broadcast");
            // Naming the package restricts delivery to receivers inside that package.
            in.setPackage("com.ixlalor.filemanager");
            view.getContext().sendBroadcast(in);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent != null) {
            // Missing extras fall back to 0; a null intent leaves every field and the view as they
            // were.
            cleanType = intent.getIntExtra("clean_type", 0);
            totalSize = intent.getLongExtra("total_clean_size", 0);
            source = IntentSerialNumber.getSerialNumber(intent);
            view.showProgress(progress);
        }
    }
}
