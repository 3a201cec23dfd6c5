/*
 * Coordinates one smart-card scan on a background thread. startScan resets all card results, marks
 * which card types must report back, points the SpaceManager at a parallel storage root when one
 * is known, and starts each card's own scan. Cards call setCardScanFinish or setCardScanError when
 * done: a finished card is built, added to CardManager, sorted and announced with an Offset(1)
 * event. When no tracked type is still pending, scanState becomes 2 and Limit and Offset(2) events
 * are posted. prepareCards cancels scans and clears results again.
 */
package com.ixlalor.smart.service;

import app.event.Limit;
import app.event.Offset;
import app.smart.card.AbstractCard;
import app.smart.card.AppDataCard;
import app.smart.card.BaseCard;
import app.smart.card.JunkCard;
import app.smart.card.LargeFileCard;
import app.smart.card.LessUsedAppCard;
import app.smart.card.NoPermissionCard;
import app.smart.card.OldFilesCard;
import app.smart.card.PhotoCard;
import app.smart.card.QqCard;
import app.smart.card.WeChatCard;
import app.smart.card.WhatsAppCard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.smart.ui.util.CallTMSUtils;
import com.ixlalor.smart.ui.util.SmartPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import tmsdk.fg.creator.ManagerCreatorF;
import tmsdk.fg.module.cleanV2.CleanManager;
import tmsdk.fg.module.spacemanager.SpaceManager;

public class CardScanner
{
    private static final Object lock = CardScanner.class;
    private static volatile CardScanner instance = null;
    /**
     * Set to true when a scan thread starts. The flag that resetScanState clears is
     * CardMaker.isScanning, which is a separate field.
     */
    private boolean isScanning;
    /**
     * Reset to 0 by resetScanState, set to 1 at scan start and to 2 when every tracked card has
     * reported; each change is posted as a Limit event.
     */
    private int scanState = 0;
    /**
     * Card type to finished flag. Entries seeded false in initCardAvailability block completion,
     * while types reported without a seed (101, 102, 111) are stored as true and never block.
     */
    private Map<Integer, Boolean> finishedCards = new HashMap();
    /**
     * Public and returned as the live set by getBackupDirs. startScan replaces it with a new set
     * when the app-list permission is granted.
     */
    public Set<String> backupDirs;

    private CardScanner()
    {
        initBackupDirs();
    }

    /**
     * A null build result is ignored. Otherwise addCard may return false for a duplicate id
     * without stopping the toggle, sort and event that follow.
     */
    private void publishCardGroup(AbstractCard card)
    {
        if (card == null)
        {
          return;
        }
        CardManager.getInstance().addCard(card);
        CardManager.getInstance().toggleDefaultCard();
        CardManager.getInstance().sortCards();
        EventBus.getDefault().post(new Offset(1));
    }

    public static CardScanner getInstance() {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                    instance = new CardScanner();
            }
        }
        return instance;
    }

    /**
     * Custom roots are cleared first so a parallel root from an earlier scan does not linger.
     * Nothing is added unless the external storage provider's root list is already loaded and
     * contains a root whose id is "parallel".
     */
    private void setupParallelStorage() {
        SpaceManager spaceManager = ManagerCreatorF.getManager(SpaceManager.class);
        spaceManager.clearCustomSdcardRoots();
        if (!LoadStateCache.getInstance().isLoaded("com.android.externalstorage.documents")) {
            return;
        }
        List roots = LoadStateCache.getInstance().getList("com.android.externalstorage.documents");

        StorageVolume2 parallelRootInfo = null;
        Iterator iterator = roots.iterator();

        while(iterator.hasNext()) {
            StorageVolume2 storage = (StorageVolume2)iterator.next();
            if (storage.rootId.equals("parallel")) {
                parallelRootInfo = storage;
                break;
            }
        }

        if (parallelRootInfo == null) {
            return;
        }

        try {
            String path = parallelRootInfo.path;
            // Keeps the last segment with its slash: "/storage/emulated/999" gives "/999". A path
            // with no slash makes substring throw, which the catch logs, leaving the roots
            // cleared.
            String whitePath = path.substring(path.lastIndexOf("/"), path.length());
            Logger.logInfo("parallelRootInfo path=" + path);
            Logger.logInfo("parallelRootInfo whitePath=" + whitePath);

            spaceManager.appendWhitePath(whitePath);
            spaceManager.appendCustomSdcardRoots(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one path, the opbackup directory under primary external storage.
     */
    private void initBackupDirs()
    {
        this.backupDirs = new HashSet();
        this.backupDirs.add(new File(Environment.getExternalStorageDirectory(), "opbackup").getPath());
    }

    /**
     * With app-list permission, every scanning card is cancelled; without it, only LargeFileCard
     * is, matching what startScan launches in that case. The old-files and photo steps and the
     * state reset run either way.
     */
    public void prepareCards()
    {
        Context appContext = FilemanagerApplication.getInstance();
        if (SmartPreferences.isPermissionAllowed(appContext, "allow_get_app_list"))
        {
            JunkCard.cancelScan();
            AppDataCard.cancelScan();
          QqCard.cancelScan();
            WeChatCard.cancelScan();
            WhatsAppCard.cancelScan();
            LargeFileCard.requestCancel();
            LessUsedAppCard.requestCancel();
        } else
        {
            LargeFileCard.requestCancel();
        }
        OldFilesCard.prepare();
        PhotoCard.stopScan();
        resetScanState();
    }

    /**
     * Type 107 is only marked finished here. Type 102 still starts the QQ scan after 500 ms,
     * exactly as a successful 102 does, so an error does not break that chain.
     */
    public void setCardScanError(int cardType)
    {
        Logger.logInfo("CardScanUtil setCardScanError cardType:" + cardType);
        switch (cardType)
        {
        case 107:
          break;
        case 102:
          new Thread(new Runnable()
          {
              public void run()
              {
                  try
                  {
                      Thread.sleep(500L);
                  }
                  catch (InterruptedException e)
                  {
                      e.printStackTrace();
                  }
                  QqCard.startScan();
              }
          }).start();
        }
        // The type is marked finished even on error, so one failing card cannot hold the overall
        // scan at state 1.
        this.finishedCards.put(Integer.valueOf(cardType), Boolean.valueOf(true));
        if (isAllCardsFinished())
        {
            this.scanState = 2;
            EventBus.getDefault().post(new Limit(this.scanState));
            EventBus.getDefault().post(new Offset(2));
        }
    }

    /**
     * With app-list permission, six types must report (103, 104, 113, 110, 107, 112); without it,
     * only 110 and 107. These match the scans startScan launches in each branch.
     */
    public void initCardAvailability(Context context)
    {
        if (SmartPreferences.isPermissionAllowed(context, "allow_get_app_list"))
        {
            this.finishedCards.put(Integer.valueOf(103), Boolean.valueOf(false));
            this.finishedCards.put(Integer.valueOf(104), Boolean.valueOf(false));
            this.finishedCards.put(Integer.valueOf(113), Boolean.valueOf(false));
            this.finishedCards.put(Integer.valueOf(110), Boolean.valueOf(false));
            this.finishedCards.put(Integer.valueOf(107), Boolean.valueOf(false));
            this.finishedCards.put(Integer.valueOf(112), Boolean.valueOf(false));
            return;
        }

        this.finishedCards.put(Integer.valueOf(110), Boolean.valueOf(false));
        this.finishedCards.put(Integer.valueOf(107), Boolean.valueOf(false));
    }

    /**
     * All work runs on a new thread, so the caller, such as CardMaker's handleCommand, returns at
     * once.
     */
    public void startScan(Context context, CleanManager cleanManager)
    {
        Logger.logInfo("CardScanUtil startScan call");
        new Thread(new Runnable()
        {
            public void run()
            {
                CardScanner.this.isScanning = true;
                CardScanner.this.scanState = 1;
                EventBus.getDefault().post(new Limit(CardScanner.this.scanState));
                // The reset clears finishedCards and must run before initCardAvailability; in the
                // other order the seeded entries would be wiped and the scan would count as
                // finished as soon as any card reported.
                CardScanner.this.resetScanState();
                CardScanner.this.initCardAvailability(context);
                CardScanner.this.setupParallelStorage();
                if (SmartPreferences.isPermissionAllowed(context, "allow_get_app_list"))
                {
                    // The CleanManager passed in is destroyed before the card scans start, and
                    // CardMaker.sendUpdateRule asks the service for a rule update once they are
                    // running.
                    CardScanner.this.destroyCleanManager(cleanManager);

                  CardScanner.this.initBackupDirs();
                    JunkCard.startScan();
                    WhatsAppCard.startScan();
                    PhotoCard.startScan();
                    LargeFileCard.startScan(context);
                    LessUsedAppCard.startScan(context);
                    CardMaker.sendUpdateRule(context);
                } else
                {
                    PhotoCard.startScan();
                    LargeFileCard.startScan(context);
                    Drawable junkIcon = context.getDrawable(R.drawable.smart_avatar_mini_file_collection);
                    String junkTitle = context.getString(R.string.smart_card_title_junk);
                    NoPermissionCard junkCard = NoPermissionCard.create(junkIcon, junkTitle, 2);
                    CardManager.getInstance().addCard(junkCard);
                    Drawable appDataIcon = context.getDrawable(R.drawable.smart_avatar_mini_data_collection);
                    String appDataTitle = context.getString(R.string.smart_card_title_app_data);
                    NoPermissionCard appDataCard = NoPermissionCard.create(appDataIcon, appDataTitle, 4);
                    CardManager.getInstance().addCard(appDataCard);
                    Drawable lessUsedIcon = context.getDrawable(R.drawable.smart_avatar_mini_app_uninstall);
                    String lessUsedTitle = context.getString(R.string.smart_card_title_less_use_app);
                    NoPermissionCard lessUsedCard = NoPermissionCard.create(lessUsedIcon, lessUsedTitle, 5);
                    CardManager.getInstance().addCard(lessUsedCard);
                    // The WhatsApp placeholder is shown only if the package is actually installed.
                    if (CardScanner.this.isPackageInstalled(context, "com.whatsapp"))
                    {
                        Drawable whatsAppIcon = context.getDrawable(R.drawable.smart_avatar_mini_whatsapp_collection);
                        String whatsAppTitle = context.getString(R.string.smart_card_title_whatsapp);
                        NoPermissionCard whatsAppCard = NoPermissionCard.create(whatsAppIcon, whatsAppTitle, 8);
                        CardManager.getInstance().addCard(whatsAppCard);
                    }
                    CardManager.getInstance().sortCards();
                    EventBus.getDefault().post(new Offset(1));
                }
            }
        }).start();
    }

    /**
     * Null-safe: nothing happens when no manager is given. Otherwise onDestroy runs before
     * CallTMSUtils.changeLanguage.
     */
    public void destroyCleanManager(CleanManager cleanManager)
    {
        if (cleanManager != null)
        {
            cleanManager.onDestroy();
            CallTMSUtils.changeLanguage(cleanManager);
        }
    }

    /**
     * getPackageInfo throws when the package is unknown; the swallowed exception leaves
     * packageInfo null, so the result is false.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        return packageInfo != null;
    }

    public Set<String> getBackupDirs() {
        return this.backupDirs;
    }

    /**
     * Types not handled by the switch build no card but are still recorded as finished below.
     */
    public void setCardScanFinish(int cardType)
    {
        Logger.logInfo("CardScanUtil setCardScanFinish cardType:" + cardType);
        BaseCard card;
        switch (cardType) {
            case 101:
                card = QqCard.buildCard();
                publishCardGroup(card);
                break;
            case 102:
                card = WeChatCard.buildCard();
                publishCardGroup(card);
                // QQ scanning is chained after WeChat: 500 ms after a WeChat card finishes, a
                // separate thread starts QqCard.startScan().
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                      QqCard.startScan();
                    }
                }).start();
                break;
            case 103:
                card = JunkCard.buildCard();
                publishCardGroup(card);
                break;
            case 104:
                card = AppDataCard.buildCard();
                publishCardGroup(card);
                break;
            case 113:
                card = WhatsAppCard.buildCard();
                publishCardGroup(card);
                break;
            case 107:
                card = PhotoCard.buildCard();
                publishCardGroup(card);
                break;
            case 110:
                card = LargeFileCard.buildCard();
                publishCardGroup(card);
                break;
            case 111:
                card = OldFilesCard.buildCard();
                publishCardGroup(card);
                break;
            case 112:
                card = LessUsedAppCard.buildCard();
                publishCardGroup(card);
                break;
        }
        this.finishedCards.put(Integer.valueOf(cardType), Boolean.valueOf(true));
        if (isAllCardsFinished())
        {
            this.scanState = 2;
            EventBus.getDefault().post(new Limit(this.scanState));
            EventBus.getDefault().post(new Offset(2));
        }
    }

    /**
     * Also true when the map is empty, for example right after resetScanState.
     */
    public boolean isAllCardsFinished()
    {
        return !this.finishedCards.containsValue(Boolean.valueOf(false));
    }

    /**
     * Clears both the completion map and every card's previous results; called at the start of
     * each scan and from prepareCards.
     */
    public void resetScanState()
    {
        this.finishedCards.clear();
        this.scanState = 0;
        CardMaker.isScanning = false;
        CardMaker.rubbishHolder = null;
        JunkCard.resetRubbish();
        AppDataCard.resetRubbish();
      QqCard.clearResults();
        WeChatCard.resetRubbish();
        WhatsAppCard.clearResults();
        PhotoCard.clearResults();
        LargeFileCard.resetFiles();
        OldFilesCard.clearItems();
        LessUsedAppCard.resetApps();
    }
}
