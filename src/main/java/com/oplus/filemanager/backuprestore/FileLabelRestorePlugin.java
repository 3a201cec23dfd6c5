/*
 * Restores file labels, their file-path mappings and label-card widget data from JSON backup files
 * into the local database and card store. onCreate resolves the backup folder and empties three id
 * and name maps. onRestore then runs labels, mappings and cards in that fixed order, because each
 * later step reads maps the earlier one fills. Labels match local ones by name and merge by
 * keeping the larger count or timestamp. Mappings match by local label id and path, and cards are
 * rewritten with label ids translated from backup to local. The cancel flag is read by onDestroy
 * to pick the result code, and the restore steps never check it.
 */
package com.oplus.filemanager.backuprestore;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.google.gson.Gson;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.filemanager.provider.FileLabelDbHelper;
import com.oplus.filemanager.provider.FileLabelMappingDbHelper;
import com.velvatra.common.utils.LogUtils;

import app.labelcard.LabelCardWidgetCodeUtils;
import app.labelcard.data.LabelCardData;

import entity.FileLabel;
import entity.FileLabelMapping;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FileLabelRestorePlugin extends RestorePlugin {

    public static final Companion Companion = new Companion(null);


    public static final String TAG = "FileLabelRestorePlugin";


    /**
     * Root folder holding the three backup files; set in onCreate and read through getBackupPath,
     * which throws while it is unset.
     */
    public String backupPath;
    /**
     * Set by onCancel and cleared by onContinue; outside its getter, only onDestroy reads it.
     */
    private boolean isCancel;

    /**
     * Label name to id in the local database, filled by insertLabel and mergeLabel;
     * restoreMappings uses it to find the local label for a backup mapping.
     */
    private Map<String, Long> localLabelNameIdMaps = new LinkedHashMap();


    /**
     * Backup label id to label name, filled by restoreLabels; together with the name map above it
     * turns a backup label id into a local one in two lookups.
     */
    private Map<Long, String> backupLabelIdNameMaps = new LinkedHashMap();


    /**
     * Backup label id to local label id, used to rewrite card label ids; when an insert yields no
     * id, the backup id maps to itself.
     */
    private Map<Long, Long> backupLabelCardIdMaps = new LinkedHashMap();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Sorts a copy of the cards ascending by card id, then by host id. Both values are read from
     * the widget code by the cache manager passed in.
     */
    private final List<LabelCardData> sortedLocalList(ArrayList<LabelCardData> arrayList, final LabelCardWidgetCodeUtils labelCardCacheManager) {
        // sortedWith returns a new sorted list and leaves arrayList in its snapshot order.
        return CollectionsKt.sortedWith(arrayList, new Comparator() {
            @Override // java.util.Comparator
            public final int compare(Object o1, Object o2) {
                return FileLabelRestorePlugin.compareByGroupAndOrder(labelCardCacheManager, (LabelCardData) o1, (LabelCardData) o2);
            }
        });
    }

    // Orders cards by card id first, then by host id.
    private static final int compareByGroupAndOrder(LabelCardWidgetCodeUtils labelCardCacheManager, LabelCardData o1, LabelCardData o2) {
        Intrinsics.checkNotNullParameter(labelCardCacheManager, "$codeUtils");
        // The ids are read from the widget code on every comparison. Ties on both ids return 0,
        // and because sortedWith is stable such cards keep their snapshot order. Example: card ids
        // 2 and 2 with host ids 9 and 4 return 1, so the second card sorts first.
        if (labelCardCacheManager.getCardId(o1.getWidgetCode()) > labelCardCacheManager.getCardId(o2.getWidgetCode())) {
            return 1;
        }
        if (labelCardCacheManager.getCardId(o1.getWidgetCode()) < labelCardCacheManager.getCardId(o2.getWidgetCode())) {
            return -1;
        }
        if (labelCardCacheManager.getHostId(o1.getWidgetCode()) > labelCardCacheManager.getHostId(o2.getWidgetCode())) {
            return 1;
        }
        return labelCardCacheManager.getHostId(o1.getWidgetCode()) < labelCardCacheManager.getHostId(o2.getWidgetCode()) ? -1 : 0;
    }

    public final Map<Long, Long> getBackupLabelCardIdMaps() {
        return this.backupLabelCardIdMaps;
    }

    public final Map<Long, String> getBackupLabelIdNameMaps() {
        return this.backupLabelIdNameMaps;
    }

    public final String getBackupPath() {
        String path = this.backupPath;
        if (path != null) {
            return path;
        }
        // Reached when onCreate got no engine config, so every restore step fails here before
        // reading any file; the null return after it is never used.
        Intrinsics.throwUninitializedPropertyAccessException("backupPath");
        return null;
    }

    public final Map<String, Long> getLocalLabelNameIdMaps() {
        return this.localLabelNameIdMaps;
    }

    public final void insertLabel(FileLabel fileLabelEntity) {
        Intrinsics.checkNotNullParameter(fileLabelEntity, "fileLabelEntity");
        LogUtils.i(TAG, "insertLabel fileLabelEntity = " + fileLabelEntity);
        // Id 0 lets the database assign a fresh id, while the name, counts and timestamps are
        // copied from the backup and the last two fields are left null.
        Long insertedId = FileLabelDbHelper.INSTANCE.insertLabel(new FileLabel(0L, fileLabelEntity.getName(), fileLabelEntity.getViewCount(), fileLabelEntity.getUseCount(), fileLabelEntity.getPinTimestamp(), fileLabelEntity.getLastUsedTime(), null, null));
        // Only a non-null returned id is recorded, so a failed insert leaves the name unmapped and
        // restoreMappings later skips that label's mappings.
        if (insertedId != null) {
            this.localLabelNameIdMaps.put(fileLabelEntity.getName(), insertedId);
        }
    }

    public final void insertMapping(long labelId, FileLabelMapping fileLabelMappingEntity) {
        Intrinsics.checkNotNullParameter(fileLabelMappingEntity, "fileLabelMappingEntity");
        // The row gets id 0 for a new key, and the backup label id is replaced by the local one
        // passed in. The int field is reset to 0 and the last two fields are left null.
        FileLabelMappingDbHelper.INSTANCE.insertFileLabelMappingEntity(new FileLabelMapping(0L, labelId, fileLabelMappingEntity.getFilePath(), fileLabelMappingEntity.getLocalType(), fileLabelMappingEntity.getMimeType(), fileLabelMappingEntity.getMediaDuration(), fileLabelMappingEntity.getTimestamp(), 0, null, null));
    }

    public final boolean isCancel() {
        return this.isCancel;
    }

    public final void mergeFileMapping(FileLabelMapping localMappingEntity, FileLabelMapping backupFileLabelMappingEntity) {
        Intrinsics.checkNotNullParameter(localMappingEntity, "localMappingEntity");
        Intrinsics.checkNotNullParameter(backupFileLabelMappingEntity, "backupFileLabelMappingEntity");
        boolean changed = false;
        // Only a newer backup timestamp wins. For example, local 1000 and backup 1500 updates the
        // row to 1500, while backup 900 writes nothing.
        if (backupFileLabelMappingEntity.getTimestamp() > localMappingEntity.getTimestamp()) {
            localMappingEntity.setTimestamp(backupFileLabelMappingEntity.getTimestamp());
            changed = true;
        }
        if (changed) {
            FileLabelMappingDbHelper.INSTANCE.updateFileLabelMappingEntity(localMappingEntity);
        }
    }

    public final void mergeLabel(FileLabel backupLabel, FileLabel localLabel) {
        Intrinsics.checkNotNullParameter(backupLabel, "backupLabel");
        Intrinsics.checkNotNullParameter(localLabel, "localLabel");
        LogUtils.i(TAG, "mergeLabel backupLabel = " + backupLabel + ", localLabel = " + localLabel);
        boolean changed = false;
        // Each field keeps the larger of the two values. For example, local view count 3 against
        // backup 5 becomes 5, while local use count 8 against backup 2 stays 8.
        if (backupLabel.getViewCount() > localLabel.getViewCount()) {
            localLabel.setViewCount(backupLabel.getViewCount());
            changed = true;
        }
        if (backupLabel.getUseCount() > localLabel.getUseCount()) {
            localLabel.setUseCount(backupLabel.getUseCount());
            changed = true;
        }
        if (backupLabel.getPinTimestamp() > localLabel.getPinTimestamp()) {
            localLabel.setPinTimestamp(backupLabel.getPinTimestamp());
            changed = true;
        }
        if (backupLabel.getLastUsedTime() > localLabel.getLastUsedTime()) {
            localLabel.setLastUsedTime(backupLabel.getLastUsedTime());
            changed = true;
        }
        if (changed) {
            // A failed update is logged and not rethrown, so the restore goes on with the
            // remaining labels.
            try {
                FileLabelDbHelper.INSTANCE.updateLabel(localLabel);
            } catch (SQLiteException e) {
                LogUtils.e(TAG, "mergeLabel:" + e);
            }
        }
        // Runs even when nothing changed or the update failed, so mappings can still find this
        // label by name.
        this.localLabelNameIdMaps.put(localLabel.getName(), Long.valueOf(localLabel.getId()));
    }

    @Override
    public void onCancel(Bundle bundle) {
        this.isCancel = true;
    }

    @Override
    public void onContinue(Bundle bundle) {
        this.isCancel = false;
    }

    @Override
    public void onCreate(Context context, BRPluginHandler brPluginHandler, BREngineConfig brEngineConfig) {
        super.onCreate(context, brPluginHandler, brEngineConfig);
        if (brEngineConfig != null) {
            // All three backup files are read from this FileManager subfolder of the restore root;
            // a null config leaves backupPath unset.
            setBackupPath(brEngineConfig.getRestoreRootPath() + File.separator + "FileManager");
        }
        // Clearing the maps keeps ids from an earlier run of this instance out of the next
        // restore.
        this.localLabelNameIdMaps.clear();
        this.backupLabelIdNameMaps.clear();
        this.backupLabelCardIdMaps.clear();
    }

    @Override
    public void onPause(Bundle bundle) {
    }

    @Override
    public Bundle onPrepare(Bundle bundle) {
        Bundle result = new Bundle();
        // The whole restore counts as a single item, matching the counts of one that onDestroy
        // reports.
        result.putInt("max_count", 1);
        return result;
    }

    @Override
    public Bundle onPreview(Bundle bundle) {
        return new Bundle();
    }

    @Override
    public void onRestore(Bundle extra) {
        LogUtils.i(TAG, "onRestore");
        // Order matters: mappings read the two maps that restoreLabels fills, and cards read the
        // backup-to-local id map. Running either step first would skip every mapping or give every
        // card a null label id.
        restoreLabels();
        restoreMappings();
        restoreLabelCardsMapping();
    }

    @Override
    public Bundle onDestroy(Bundle extra) {
        Bundle bundle = new Bundle();
        // The result code depends only on the cancel flag, and the counts are always reported as
        // one of one.
        ProgressHelper.putBRResult(bundle, this.isCancel ? 3 : 1);
        ProgressHelper.putCompletedCount(bundle, 1);
        ProgressHelper.putMaxCount(bundle, 1);
        LogUtils.d(TAG, "onDestroy resultBundle = " + bundle + ", " + Thread.currentThread().getName());
        return bundle;
    }

    public final void restoreLabelCardsMapping() {
        String contentFromFile = BRUtils.getContentFromFile(getFileDescriptor(getBackupPath() + File.separator + "FileLabelCardMappingBackup"));
        LogUtils.i(TAG, "restoreLabelCardsMapping backupContent = " + contentFromFile);
        Type type = new FileLabelRestorePlugin$restoreLabelCardsMapping$listType$1().getType();
        Intrinsics.checkNotNullExpressionValue(type, "object : TypeToken<List<\u2026CardCacheData>>() {}.type");
        Object objFromJson = new Gson().fromJson(contentFromFile, type);
        // If Gson returns null, as it does for empty input, this check throws instead of treating
        // the file as holding no cards.
        Intrinsics.checkNotNullExpressionValue(objFromJson, "Gson().fromJson(backupContent, listType)");
        List list = (List) objFromJson;
        // An empty backup leaves the local cards untouched, because clearAll below has not run
        // yet.
        if (list.isEmpty()) {
            return;
        }
        LabelCardWidgetCodeUtils codeUtils = LabelCardWidgetCodeUtils.Companion.getInstance();
        // The local cards are copied before clearAll wipes the store, because the step after the
        // loop needs them.
        ArrayList<LabelCardData> arrayList = new ArrayList<>();
        arrayList.addAll(codeUtils.getCardList());
        codeUtils.clearAll();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            LabelCardData fileLabelCardEntity = (LabelCardData) it.next();
            LogUtils.d(TAG, "moveFromList.forEach " + fileLabelCardEntity + " = " + this.backupLabelCardIdMaps.get(fileLabelCardEntity.getLabelId()));
            // A backup card whose label id is not in the map gets a null label id.
            fileLabelCardEntity.setLabelId(this.backupLabelCardIdMaps.get(fileLabelCardEntity.getLabelId()));
            codeUtils.saveCard(fileLabelCardEntity.getWidgetCode(), fileLabelCardEntity);
        }
        // When there were more local cards than backup ones, the surplus is put back. Local cards
        // are sorted by card id, then by host id, and the last size of them are saved again.
        // Example: 5 local and 3 backup cards re-save the 2 local cards that sort last.
        if (list.size() < arrayList.size()) {
            List<LabelCardData> listSortedLocalList = sortedLocalList(arrayList, codeUtils);
            int size = arrayList.size() - list.size();
            if (size > 0) {
                Iterator it2 = CollectionsKt.takeLast(listSortedLocalList, size).iterator();
                while (it2.hasNext()) {
                    LabelCardData fileLabelCardEntity2 = (LabelCardData) it2.next();
                    codeUtils.saveCard(fileLabelCardEntity2.getWidgetCode(), fileLabelCardEntity2);
                }
            }
        }
    }

    public final void restoreLabels() {
        String filePath = getBackupPath() + File.separator + "FileLabelsBackup";
        LogUtils.i(TAG, "restoreLabels filePath = " + filePath);
        String contentFromFile = BRUtils.getContentFromFile(getFileDescriptor(filePath));
        LogUtils.i(TAG, "restoreLabels backupContent = " + contentFromFile);
        Type type = new FileLabelRestorePlugin$restoreLabels$listType$1().getType();
        Intrinsics.checkNotNullExpressionValue(type, "object : TypeToken<List<\u2026leLabelEntity>>() {}.type");
        Object objFromJson = new Gson().fromJson(contentFromFile, type);
        Intrinsics.checkNotNullExpressionValue(objFromJson, "Gson().fromJson(backupContent, listType)");
        Iterator it = ((List) objFromJson).iterator();
        while (it.hasNext()) {
            FileLabel fileLabelEntity = (FileLabel) it.next();
            // A backup label is matched to a local one by name; its backup id is used only as a
            // key in the two maps.
            FileLabel byName = FileLabelDbHelper.INSTANCE.getLabelByName(fileLabelEntity.getName());
            long id = fileLabelEntity.getId();
            // localId starts as the backup id and keeps that value when the insert returns no id.
            long localId = id;
            if (byName != null) {
                mergeLabel(fileLabelEntity, byName);
                localId = byName.getId();
            } else {
                insertLabel(fileLabelEntity);
                // Cards must point at the id the label got in the local database.
                Long insertedId = this.localLabelNameIdMaps.get(fileLabelEntity.getName());
                if (insertedId != null) {
                    localId = insertedId.longValue();
                }
            }
            // Keyed by backup id, so restoreMappings can translate a mapping's backup label id
            // into a name.
            this.backupLabelIdNameMaps.put(Long.valueOf(fileLabelEntity.getId()), fileLabelEntity.getName());
            // Example: backup label 7 named Work, inserted locally as 12, records 7 to 12; if Work
            // already existed locally as 4, it records 7 to 4.
            this.backupLabelCardIdMaps.put(Long.valueOf(id), Long.valueOf(localId));
            LogUtils.i(TAG, "restoreLabels label = " + fileLabelEntity);
        }
    }

    public final void restoreMappings() {
        String filePath = getBackupPath() + File.separator + "FileLabelsMappingBackup";
        LogUtils.i(TAG, "restoreMappings filePath = " + filePath);
        String contentFromFile = BRUtils.getContentFromFile(getFileDescriptor(filePath));
        LogUtils.i(TAG, "restoreMappings backupContent = " + contentFromFile);
        Type type = new FileLabelRestorePlugin$restoreMappings$listType$1().getType();
        Intrinsics.checkNotNullExpressionValue(type, "object : TypeToken<List<\u2026MappingEntity>>() {}.type");
        Object objFromJson = new Gson().fromJson(contentFromFile, type);
        Intrinsics.checkNotNullExpressionValue(objFromJson, "Gson().fromJson(backupContent, listType)");
        Iterator it = ((List) objFromJson).iterator();
        while (it.hasNext()) {
            FileLabelMapping fileLabelMappingEntity = (FileLabelMapping) it.next();
            long labelId = fileLabelMappingEntity.getLabelId();
            // Two lookups translate the backup label id: first the backup id to a name, then the
            // name to a local id. An id missing from the backup labels gives a null name and then
            // a null local id, so that mapping is only logged.
            Long localId = this.localLabelNameIdMaps.get(this.backupLabelIdNameMaps.get(Long.valueOf(labelId)));
            if (localId != null) {
                // An existing row for the same local label and path is merged by timestamp;
                // otherwise a new row is inserted under the local label id.
                FileLabelMapping byLabelAndPath = FileLabelMappingDbHelper.INSTANCE.getFileByLabelIdAndPath(localId.longValue(), fileLabelMappingEntity.getFilePath());
                if (byLabelAndPath != null) {
                    mergeFileMapping(byLabelAndPath, fileLabelMappingEntity);
                } else {
                    insertMapping(localId.longValue(), fileLabelMappingEntity);
                }
            }
            LogUtils.i(TAG, "restoreMappings mapping = " + fileLabelMappingEntity);
        }
    }

    /**
     * Each setter replaces the whole map, and onCreate clears whichever map is current at that
     * time.
     */
    public final void setBackupLabelCardIdMaps(Map<Long, Long> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.backupLabelCardIdMaps = map;
    }

    public final void setBackupLabelIdNameMaps(Map<Long, String> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.backupLabelIdNameMaps = map;
    }

    public final void setBackupPath(String backupPath) {
        Intrinsics.checkNotNullParameter(backupPath, "<set-?>");
        this.backupPath = backupPath;
    }

    public final void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }

    public final void setLocalLabelNameIdMaps(Map<String, Long> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.localLabelNameIdMaps = map;
    }
}
