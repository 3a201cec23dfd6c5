/*
 * Backs up file labels, label-to-file mappings and label card entries as three JSON files when the
 * backup engine runs this plugin. onCreate derives the target folder from the engine's root path.
 * onBackup then serialises each data set with Gson and writes it through the descriptor that
 * getFileDescriptor returns for its path, in the fixed order labels, mappings, cards. onCancel and
 * onContinue only flip a shared flag, which onDestroy turns into the reported result code.
 * Progress is reported as a single unit of work in every phase.
 */
package com.oplus.filemanager.backuprestore;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.filemanager.provider.FileLabelDbHelper;
import com.oplus.filemanager.provider.FileLabelMappingDbHelper;
import com.velvatra.common.utils.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

import kotlin.UninitializedPropertyAccessException;
import kotlin.collections.CollectionsKt;

import app.labelcard.LabelCardWidgetCodeUtils;
import app.labelcard.data.LabelCardData;
import entity.FileLabel;
import entity.FileLabelMapping;

public final class FileLabelBackupPlugin extends BackupPlugin {
    public static final Companion Companion = new Companion();

    public static final String TAG = "FileLabelBackupPlugin";

    /**
     * Handed to the engine unchanged as the preview data size in onPreview.
     */
    private static final long PREVIEW_SIZE = 1000;

    /**
     * Set by onCancel, cleared by onContinue or setCancel, and read only in onDestroy to choose
     * result code 3 instead of 1.
     */
    private boolean isCancel;

    /**
     * Holds the backup folder; it stays null unless onCreate received an engine config, and
     * getBackupPath throws while it is null.
     */
    public String backupPath;

    @Override
    public void onBackup(Bundle inputBudle) {
        LogUtils.i(TAG, "onBackup");
        // Each step builds its own path from getBackupPath, so an unset folder makes the first
        // step throw before any file is written.
        backupFileLabels();
        backupFileMappings();
        backupLabelCardMapping();
    }

    @Override
    public void onCancel(Bundle inputBundle) {
        isCancel = true;
    }

    @Override
    public void onContinue(Bundle inputBundle) {
        isCancel = false;
    }

    @Override
    public void onCreate(Context context, BRPluginHandler brPluginHandler,
        BREngineConfig brEngineConfig) {
        super.onCreate(context, brPluginHandler, brEngineConfig);
        if (brEngineConfig != null) {
            // For an engine root path R the folder becomes R/FileManager, and the three backup
            // files are written directly inside it.
            setBackupPath(brEngineConfig.getBackupRootPath() + File.separator + "FileManager");
        }
    }

    @Override
    public Bundle onDestroy(Bundle inputBundle) {
        final Bundle resultBundle = new Bundle();
        // A cancel seen at any point before teardown changes only the result code; the max and
        // completed counts are fixed at one of one.
        ProgressHelper.putBRResult(resultBundle, isCancel ? 3 : 1);
        ProgressHelper.putMaxCount(resultBundle, 1);
        ProgressHelper.putCompletedCount(resultBundle, 1);
        LogUtils.debug(TAG, "onDestroy resultBundle = " + resultBundle + ". " + Thread.currentThread().getName());
        return resultBundle;
    }

    @Override
    public void onPause(Bundle bundle) {
    }

    @Override
    public Bundle onPrepare(Bundle bundle) {
        final Bundle outputBundle = new Bundle();
        // The whole backup counts as a single item, matching the completed count of 1 that
        // onDestroy reports.
        int totalNum = 1;
        ProgressHelper.putMaxCount(outputBundle, totalNum);
        return outputBundle;
    }

    @Override
    public Bundle onPreview(Bundle inputBundle) {
        final Bundle outputBundle = new Bundle();
        int totalNum = 1;
        ProgressHelper.putMaxCount(outputBundle, totalNum);
        ProgressHelper.putPreviewDataSize(outputBundle,PREVIEW_SIZE);
        return outputBundle;
    }

    public final boolean isCancel() {
        return this.isCancel;
    }

    public final void setCancel(final boolean isCancel) {
        this.isCancel = isCancel;
    }

    public final String getBackupPath() {
        String path = this.backupPath;
        if (path != null) {
            return path;
        }
        // Mirrors a Kotlin lateinit read: calling any backup step before onCreate has set the path
        // fails here with this exception.
        throw new UninitializedPropertyAccessException("lateinit property backupPath has not been initialized");
    }

    public final void setBackupPath(final String backupPath) {
        this.backupPath = backupPath;
    }

    public final void backupFileLabels() {
        final List<FileLabel> fileLabelEntityList = FileLabelDbHelper.INSTANCE.getAllLabels();
        // The full JSON is also logged on the next line, so log output grows with the number of
        // labels.
        final String backupContent = new Gson().toJson(fileLabelEntityList);
        LogUtils.i(TAG, "backupFileLabels backupContent = " + backupContent);
        final String backupFileFullPath = getBackupPath() + File.separator + "FileLabelsBackup";
        LogUtils.i(TAG, "backupFileLabels backupFileFullPath = " + backupFileFullPath);
        final FileDescriptor fileDescriptor = getFileDescriptor(backupFileFullPath);
        BRUtils.saveToFile(fileDescriptor, backupContent);
    }

    public final void backupFileMappings() {
        List<FileLabelMapping> fileLabelMappingList = FileLabelMappingDbHelper.INSTANCE.getAllMappings();
        // A null result is swapped for an empty list so Gson writes the empty array [] to
        // FileLabelsMappingBackup.
        if (fileLabelMappingList == null) {
            fileLabelMappingList = CollectionsKt.emptyList();
        }
        String backupContent = new Gson().toJson(fileLabelMappingList);
        LogUtils.i(TAG, "backupFileMappings backupContent = " + backupContent);
        String backupFileFullPath = getBackupPath() + File.separator + "FileLabelsMappingBackup";
        LogUtils.i(TAG, "backupFileMappings backupFileFullPath = " + backupFileFullPath);
        final FileDescriptor fileDescriptor = getFileDescriptor(backupFileFullPath);
        BRUtils.saveToFile(fileDescriptor, backupContent);
    }

    public final void backupLabelCardMapping() {
        // Card entries come from the shared LabelCardWidgetCodeUtils instance rather than a
        // database helper, and land in FileLabelCardMappingBackup beside the two label files.
        List<LabelCardData> backupList = LabelCardWidgetCodeUtils.Companion.getInstance().getCardList();
        String backupFileFullPath = getBackupPath() + File.separator + "FileLabelCardMappingBackup";
        String backupContent = new Gson().toJson(backupList);
        LogUtils.debug(TAG, "backupLabelCardMapping backupContent:" + backupContent + " ");
        FileDescriptor fileDescriptor = getFileDescriptor(backupFileFullPath);
        BRUtils.saveToFile(fileDescriptor, backupContent);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
