/*
 * Starts the photo card's scan off the main thread, at most once every five minutes unless
 * PhotoCard.enabled is already set. PhotoCard.cachedSize holds the start time of the last scan
 * started here, and 300000 ms is five minutes. When a scan is refused, status 2 is posted and card
 * 107 is reported as an error.
 */
package com.ixlalor.smart.service;

import android.os.AsyncTask;

import app.event.Span;
import app.smart.card.PhotoCard;

import org.greenrobot.eventbus.EventBus;

import tmsdk.fg.module.spacemanager.SpaceManager;

public class PhotoScanTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {

        // allow a new scan once five minutes have passed since the last one
        if ((System.currentTimeMillis() - PhotoCard.cachedSize) > 300000L) {
            PhotoCard.enabled = true;
        }

        if (PhotoCard.enabled) {
            PhotoCard.cachedSize = System.currentTimeMillis();
            PhotoCard.enabled = false;
            final SpaceManager spaceManager = CardMaker.getSpaceManager();
            // Any photo scan still running is stopped before the new one starts.
            spaceManager.stopPhotoScan();
            spaceManager.photoScan(new PhotoScanListener(spaceManager));
        } else {
            EventBus.getDefault().post(new Span(107, 2));
            CardScanner.getInstance().setCardScanError(107);

        }
        return null;
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
    }
}
