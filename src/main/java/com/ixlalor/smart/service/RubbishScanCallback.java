/*
 * Maps one rubbish scan's lifecycle callbacks onto the card state for its scan type. Type 100
 * covers JunkCard and AppDataCard; types 101, 102 and 113 cover QqCard, WeChatCard and
 * WhatsAppCard. Each callback switches on the type given at construction and sets or clears that
 * card's scanning flag. It posts a Span with the type and a status: 2 on cancel, 4 on error, 3 on
 * finish. Error and finish also report to CardScanner. Type 100 reports card ids 103 and 104
 * rather than 100. Any other type only logs.
 */
package com.ixlalor.smart.service;

import java.util.ArrayList;

import app.event.Span;
import app.smart.card.AppDataCard;
import app.smart.card.JunkCard;
import app.smart.card.QqCard;
import app.smart.card.WeChatCard;
import app.smart.card.WhatsAppCard;

import com.ixlalor.filemanager.util.Logger;

import org.greenrobot.eventbus.EventBus;

import tmsdk.fg.module.cleanV2.IScanTaskCallBack;
import tmsdk.fg.module.cleanV2.RubbishEntity;
import tmsdk.fg.module.cleanV2.RubbishHolder;

public class RubbishScanCallback implements IScanTaskCallBack {

    /**
     * Picks which card's state every callback updates; it is fixed at construction.
     */
    private int scanType = 0;

    public RubbishScanCallback(int scanType) {
        super();
        this.scanType = scanType;
    }

    @Override
    public void onDirectoryChange(String s, int i) {

    }

    @Override
    public void onRubbishFound(RubbishEntity rubbishEntity) {

    }

    /**
     * Cancel only clears the flag and posts status 2; unlike error and finish, nothing is reported
     * to CardScanner.
     */
    @Override
    public void onScanCanceled(RubbishHolder holder) {

        Logger.logInfo("ScanTaskCallBack onScanCanceled called, type=" + scanType);

        switch (scanType) {
            case 100:
                CardMaker.isScanning = false;
                EventBus.getDefault().post(new Span(100, 2));
                break;
            case 101:
                QqCard.scanStarted = false;
                EventBus.getDefault().post(new Span(101, 2));
                break;
            case 102:
                WeChatCard.scanStarted = false;
                EventBus.getDefault().post(new Span(102, 2));
                break;
            case 113:
                WhatsAppCard.scanStarted = false;
                EventBus.getDefault().post(new Span(113, 2));
                break;
        }
    }

    @Override
    public void onScanError(int i, RubbishHolder holder) {

        Logger.logInfo("ScanTaskCallBack onScanError called, type=" + scanType);

        switch (scanType) {
            case 100:
                CardMaker.isScanning = false;
                EventBus.getDefault().post(new Span(100, 4));
                // Type 100 feeds two cards, so both ids get the error.
                CardScanner.getInstance().setCardScanError(103);
                CardScanner.getInstance().setCardScanError(104);
                break;
            case 101:
                QqCard.scanStarted = false;
                EventBus.getDefault().post(new Span(101, 4));
                CardScanner.getInstance().setCardScanError(101);
                break;
            case 102:
                WeChatCard.scanStarted = false;
                EventBus.getDefault().post(new Span(102, 4));
                CardScanner.getInstance().setCardScanError(102);
                break;
            case 113:
                WhatsAppCard.scanStarted = false;
                EventBus.getDefault().post(new Span(113, 4));
                CardScanner.getInstance().setCardScanError(113);
                break;
        }
    }

    @Override
    public void onScanFinished(RubbishHolder holder) {

        Logger.logInfo("ScanTaskCallBack onScanFinished called, type=" + scanType);

        switch (scanType) {
            case 100:
                CardMaker.isScanning = false;
                // The whole holder is kept, and its three rubbish maps are also turned into lists.
                // A null holder or a null map leaves the earlier list in place.
                CardMaker.rubbishHolder = holder;
                if (holder != null && null != holder.getmSystemRubbishes()) {
                    // The map's values() view is copied into a new ArrayList, so the card's list
                    // does not follow later changes to the holder's map.
                    JunkCard.junkRubbish = new ArrayList<>(holder.getmSystemRubbishes().values());
                }
                if (holder != null && null != holder.getmInstallRubbishes()) {
                    AppDataCard.cacheRubbish = new ArrayList<>(holder.getmInstallRubbishes().values());
                }
                if (holder != null && null != holder.getmUnInstallRubbishes()) {
                    AppDataCard.residualRubbish = new ArrayList<>(holder.getmUnInstallRubbishes().values());
                }

                EventBus.getDefault().post(new Span(100, 3));
                CardScanner.getInstance().setCardScanFinish(103);
                CardScanner.getInstance().setCardScanFinish(104);
                break;
            case 101:
                QqCard.scanStarted = false;
                QqCard.rubbishHolder = holder;
                EventBus.getDefault().post(new Span(101, 3));
                CardScanner.getInstance().setCardScanFinish(101);
                break;
            case 102:
                WeChatCard.scanStarted = false;
                WeChatCard.wechatRubbish = holder;
                EventBus.getDefault().post(new Span(102, 3));
                CardScanner.getInstance().setCardScanFinish(102);
                break;
            case 113:
                WhatsAppCard.scanStarted = false;
                WhatsAppCard.rubbishHolder = holder;
                EventBus.getDefault().post(new Span(113, 3));
                CardScanner.getInstance().setCardScanFinish(113);
                break;
        }
    }

    /**
     * Start only sets the scanning flag; no Span is posted and nothing is reported to CardScanner.
     */
    @Override
    public void onScanStarted() {

        Logger.logInfo("ScanTaskCallBack onScanStarted called, type=" + scanType);


        switch (scanType) {
            case 100:
                CardMaker.isScanning = true;
                break;
            case 101:
                QqCard.scanStarted = true;
                break;
            case 102:
                WeChatCard.scanStarted = true;
                break;
            case 113:
                WhatsAppCard.scanStarted = true;
                break;
        }
    }
}
