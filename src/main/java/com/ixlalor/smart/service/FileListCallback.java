/*
 * Turns a finished file load into results for the large-file card. Each loaded FileItem is wrapped
 * in a SourceSelection and stored in LargeFileCard.largeFiles, and card 110 is then reported
 * finished to CardScanner. If a cancel was requested, card 110 is reported as an error instead.
 */
package com.ixlalor.smart.service;

import app.clean.model.SourceSelection;

import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.task.LoadListener;
import com.ixlalor.filemanager.util.MediaCategories;

import java.util.ArrayList;
import java.util.List;

import app.smart.card.LargeFileCard;

public class FileListCallback implements LoadListener {


    @Override
    public void onLoadFinished(MediaCategories.Category category, ArrayList<FileItem> arrayList, String path, boolean isLive) {
        // The scan flag is cleared first, so it is reset whether the load ends in results or in a
        // cancel.
        LargeFileCard.scanStarted = false;
        if (!LargeFileCard.cancelRequested) {
            if (arrayList != null && !arrayList.isEmpty()) {
                List<SourceSelection> list1 = new ArrayList<>();
                for (FileItem fi: arrayList) {

                    SourceSelection ss = new SourceSelection(fi);

                    list1.add(ss);
                }
                // On a null or empty list, largeFiles is cleared, and the scan is
                // still reported finished.
                LargeFileCard.largeFiles = list1;
            } else {
                LargeFileCard.largeFiles = new ArrayList<>();
            }
            CardScanner.getInstance().setCardScanFinish(110);
        } else {
            // On cancel, largeFiles keeps whatever it held before and the loaded list is dropped.
            CardScanner.getInstance().setCardScanError(110);
        }
    }
}
