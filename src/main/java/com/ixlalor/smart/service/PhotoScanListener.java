/*
 * Handles the two stages of the photo card's scan. The outer callbacks receive the photoScan
 * result. They keep screenshots older than one week, sorted newest first, in PhotoCard.photoItems.
 * They then start a thread that runs similar-photo categorising on the full item list through the
 * inner listener. The inner listener stores the similar groups, marks the card idle and enabled,
 * posts a Span for card 107 and reports it finished. On cancel, both stages clear the scanning
 * flag and post status 2.
 */
package com.ixlalor.smart.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.event.Span;
import app.smart.card.PhotoCard;

import org.greenrobot.eventbus.EventBus;

import tmsdk.fg.module.spacemanager.ISpaceScanListener;
import tmsdk.fg.module.spacemanager.PhotoScanResult;
import tmsdk.fg.module.spacemanager.SpaceManager;

public class PhotoScanListener implements ISpaceScanListener {

    private final SpaceManager  spaceManager;

    /**
     * Second-stage listener; its onFinish is the only place in this class that reports card 107
     * finished.
     */
    private final ISpaceScanListener listener = new ISpaceScanListener() {
        @Override
        public void onStart() {
            PhotoCard.scanning = true;
        }

        @Override
        public void onProgressChanged(int progress) {

        }

        @Override
        public void onFinish(int result, Object obj) {
            // A non-zero result keeps the previous similarResults, but the card is still marked
            // done and reported finished.
            if (result == 0) {
                PhotoCard.similarResults = (List)obj;
            }
            PhotoCard.scanning = false;
            PhotoCard.enabled = true;
            EventBus.getDefault().post(new Span(107, 3));
            CardScanner.getInstance().setCardScanFinish(107);
        }

        @Override
        public void onCancelFinished() {
            PhotoCard.scanning = false;
            PhotoCard.enabled = true;
            EventBus.getDefault().post(new Span(107, 2));
        }

        @Override
        public void onFound(Object result) {

        }
    };

    /**
     * The manager is kept so that onFinish can start the second, similar-photo stage on it.
     */
    public PhotoScanListener(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public void onStart() {
        PhotoCard.scanning = true;
    }

    @Override
    public void onProgressChanged(int i) {

    }

    @Override
    public void onFinish(int result, Object obj) {
        if (result == 0) {
            PhotoScanResult photoScanResult = (PhotoScanResult)obj;
            // When obj or its mResultList is null, nothing further happens: scanning stays set and
            // no status is reported.
            if (photoScanResult != null) {
                List<PhotoScanResult.PhotoItem> photoItems = photoScanResult.mResultList;
                if (photoItems != null) {
                    // screenshots older than one week, newest first
                    List<PhotoScanResult.PhotoItem> items = new ArrayList<>();
                    for (PhotoScanResult.PhotoItem item : photoItems) {
                        // 604800000 ms is 7 × 24 × 3600 × 1000, which is seven days. A screenshot
                        // taken 8 days ago passes this check; one taken 6 days ago does not.
                        if (item.mIsScreenShot && (System.currentTimeMillis() - item.mTime) > 604800000L) {
                            items.add(item);
                        }
                    }
                    // Larger mTime sorts first, which gives newest first; Collections.sort is
                    // stable, so items with equal times keep their scan order.
                    Collections.sort(items, (item1, item2) -> {
                        if (item1.mTime < item2.mTime) {
                            return 1;
                        } else if (item1.mTime > item2.mTime) {
                            return -1;
                        } else {
                            return 0;
                        }
                    });
                    PhotoCard.photoItems = items;
                    // Categorising gets its own thread and the unfiltered photoItems, not the
                    // screenshot list; its outcome arrives through the inner listener.
                    new Thread(() -> {
                        spaceManager.photoSimilarCategorise(listener, photoItems);
                    }).start();
                }
            }
        } else {
            PhotoCard.scanning = false;
            PhotoCard.enabled = true;
            CardScanner.getInstance().setCardScanError(107);
        }
    }

    @Override
    public void onFound(Object o) {

    }

    @Override
    public void onCancelFinished() {
        PhotoCard.scanning = false;
        PhotoCard.enabled = true;
        EventBus.getDefault().post(new Span(107, 2));
    }

}
