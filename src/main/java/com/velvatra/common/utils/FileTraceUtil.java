/*
 * Collects user actions as pipe-separated lines in a memory buffer and appends them to a CSV trace
 * file under the internal storage path. All buffer work happens on one dedicated HandlerThread:
 * traceAction posts each record there, and the buffer and version string are built lazily on that
 * thread. After 100 records, or when traceAtThisMoment posts a flush, writeLayoutsToFile rotates
 * the file if it is too large, then appends a VERSION line and the drained buffer. When
 * FeatureCompat.isLargeScreenOs() is true, nothing is traced and deleteTraceFileIfExpRom removes
 * the files instead.
 */
package com.velvatra.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import app.compat.FeatureCompat;
import app.compat.StoragePathUtil;

import com.velvatra.common.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileTraceUtil {
    /**
     * In this class it is used only inside the task posted by traceAction, which runs on the trace
     * thread; SimpleDateFormat keeps internal state and is not thread-safe.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static final String TAG = "FileTraceUtil";
    private static final String TRACE_FILE_NAME = "trace_FileManager.csv";
    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    public static volatile FileTraceUtil instance = null;
    /**
     * Pending records, one line each; null until the first record and again after every drain by
     * getActionTraceString.
     */
    public StringBuilder actionTrace;
    public Context context;
    public Handler handler;
    /**
     * Number of records in actionTrace; reset to 0 on drain, and reaching 100 triggers a write to
     * the file.
     */
    public int actionCount = 0;
    /**
     * Filled on the first traced action; while getAppVersion returns "", it is fetched again on
     * every action.
     */
    public String version = "";

    public HandlerThread traceThread;

    public static FileTraceUtil getInstance() {
        if (instance == null) {
            synchronized (FileTraceUtil.class) {
                if (instance == null) {
                    instance = new FileTraceUtil(MyApplication.getContext());
                }
            }
        }
        return instance;
    }

    public FileTraceUtil(Context context) {
        this.context = context;
        // getLooper blocks until the new thread has prepared its looper and returns null only if
        // the thread is not alive; in that case handler stays null and both trace methods do
        // nothing.
        traceThread = new HandlerThread("file-trace");
        traceThread.start();
        Looper workThreaLooper = traceThread.getLooper();
        if (workThreaLooper != null) {
            handler = new Handler(workThreaLooper);
        }
    }

    /**
     * Builds versionName, then optionally the versionCommit and versionDate metadata, each joined
     * with "_". Example: versionName "1.0", commit "c9" and date "d" give "1.0_c9_d"; a commit of
     * "_c9" is appended unchanged, which also gives "1.0_c9".
     */
    public static String getAppVersion(Context context, boolean hasMetadata, boolean useCommit) {
        if (FeatureCompat.isLargeScreenOs()) {
            FileManagerLog.debugWithTag(TAG, "getVersion: is ExpRom not trace");
            return "";
        }
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo == null) {
                return "";
            }
            String originVersion = packageInfo.versionName;
            if (originVersion == null) {
                return "";
            }
            StringBuilder versionBuilder = new StringBuilder(originVersion);
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.metaData != null
                    && hasMetadata) {
                if (useCommit && packageInfo.applicationInfo.metaData.get("versionCommit") != null) {

                    // Concatenating with "" turns a metadata value of any type, such as an
                    // Integer, into its string form.
                    String preVersionCommit = packageInfo.applicationInfo.metaData.get("versionCommit") + "";

                    versionBuilder.append((TextUtils.isEmpty(preVersionCommit) || preVersionCommit.contains("_"))
                            ? preVersionCommit
                            : "_" + preVersionCommit);
                }
                if (packageInfo.applicationInfo.metaData.get("versionDate") != null) {
                    String versionDate = packageInfo.applicationInfo.metaData.get("versionDate") + "";
                    versionBuilder.append("_").append(versionDate);
                }
            }
            version = versionBuilder.toString();

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version, like a missing versionName.
            return "";
        }
        return version;
    }

    /**
     * Removes only the current trace file; the numbered rotated copies are left alone.
     */
    public final void deleteFileManagerTrace() {
        // delete file manager trace.csv
        String internalPath = StoragePathUtil.getInternalPath(context);
        String fileManagerPath = internalPath + "/ColorOS/FileManager";
        File traceDir = new File(fileManagerPath);
        File traceFile = new File(traceDir, TRACE_FILE_NAME);
        if (!traceFile.exists()) {
            FileManagerLog.errorWithTag(TAG, "deleteFileManagerTrace." +
                    " The trace file is not exist. The file is " + traceFile);
            return;
        }
        // delete file
        try {
            boolean deleteResult = traceFile.delete();
            if (!deleteResult) {
                FileManagerLog.warnWithTag(TAG, "deleteFileManagerTrace. Delete trace file");
            }

        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, "deleteFileManagerTrace has exception! :" + e.getMessage());
        }
    }

    //in expRom just need to  delete trace file
    public void deleteTraceFileIfExpRom() {
        // Acts only when isLargeScreenOs is true, the same condition under which tracing is
        // skipped.
        if (!FeatureCompat.isLargeScreenOs()) {
            return;
        }
        FileManagerLog.debugWithTag(TAG, "deleteTraceFileIfExpRom: start delete trace file");
        deleteTraceFileIfNecessary(true);
        deleteFileManagerTrace();
    }

    /**
     * check FileManager path trace.csv, if it is at least 1M then rotate the trace files
     * and delete the oldest one; when isReName is true all of them are deleted
     */
    public final void deleteTraceFileIfNecessary(boolean isReName) {
        if (context == null) {
            FileManagerLog.errorWithTag(TAG, "deleteTraceFileIfNecessary. " +
                    "The mContext is null!");
            return;
        }
        String internalPath = StoragePathUtil.getInternalPath(context);
        String traceDirPath = internalPath + "/ColorOS/FileManager";
        File traceDir = new File(traceDirPath);
        File traceFile = new File(traceDir, "trace_FileManager.csv");
        // The threshold is 1 MiB (1048576 bytes). File.length() returns 0 for a missing file, so
        // without isReName nothing is rotated until the file exists and is large enough.
        if (!isReName && traceFile.length() < 1048576L) {
            return;
        }
        // Walks from the highest suffix down so each rename target is freed first. With csv, csv1
        // and csv2 present, csv2 is deleted, csv1 becomes csv2 and csv becomes csv1, leaving the
        // next append to create a fresh csv.
        for (int i = 2; i >= 0; i--) {
            File file;
            if (i == 0) {
                file = new File(traceDir, TRACE_FILE_NAME);
            } else {
                file = new File(traceDir, TRACE_FILE_NAME + i);
            }
            if (!file.exists()) {
                FileManagerLog.debugWithTag(TAG, "deleteTraceFileIfNecessary. " +
                        "The file tracee trace file is not exist. The file is " + file);
                continue;
            }
            // With isReName every generation is deleted; otherwise only suffix 2, the oldest, is
            // deleted and the rest are shifted up.
            if (isReName || i == 2) {
                try {
                    boolean deleteResult = file.delete();
                    if (!deleteResult) {
                        FileManagerLog.warnWithTag(TAG, "deleteTraceFileIfNecessary. " +
                                "Delete file trace trace file fail! The file is " + file);
                    }

                } catch (Exception e) {
                    FileManagerLog.errorWithTag(TAG, "deleteTraceFileIfNecessary. " +
                            " has exception ：" + e.getMessage());
                }
            } else {
                File targetFile = new File(traceDir, TRACE_FILE_NAME + (i + 1));
                boolean renameResult = file.renameTo(targetFile);
                if (!renameResult) {
                    FileManagerLog.warnWithTag(TAG, "deleteTraceFileIfNecessary. " +
                            "Rename file trace file fail! The file is " + file);
                }
            }
        }
    }

    /**
     * 获取操作trace
     */
    public final String getActionTraceString() {
        if (actionTrace == null) {
            FileManagerLog.errorWithTag(TAG, "getActionTraceString. The mActionTrace is null!");
            return "";
        }
        // Draining resets both the buffer and the count, so each record is handed out once and the
        // 100-record threshold starts over.
        String result = actionTrace.toString();
        actionTrace = null;
        actionCount = 0;
        return result;
    }

    public final boolean isWorkThread() {
        // The buffer fields are not synchronized, so the write must run on the thread that also
        // appends to them.
        if (Thread.currentThread().equals(traceThread)) {
            return true;
        }
        return false;
    }

    public final void writeLayoutsToFile() {
        if (context == null) {
            FileManagerLog.errorWithTag(TAG, "writeLayoutsToFile. " +
                    "The mContext is null!");
            return;
        }
        // Calls from any other thread are refused rather than racing the posted tasks.
        if (!isWorkThread()) {
            FileManagerLog.warnWithTag(TAG, "writeLayoutsToFile. The thread is not work thread!");
            return;
        }
        OutputStreamWriter outputStreamWriter = null;
        try {
            // Rotation runs before the stream opens, so an oversized file is moved aside and this
            // block starts a new file.
            deleteTraceFileIfNecessary(false);
            String internalPath = StoragePathUtil.getInternalPath(context);
            String fileManagerPath = internalPath + "/ColorOS/FileManager";
            File traceDir = new File(fileManagerPath);
            File traceFile = new File(traceDir, "trace_FileManager.csv");

            // Append mode creates the file when it is missing, but not its directory; a missing
            // directory ends in the IOException branch below.
            FileOutputStream tmpOutputStream = new FileOutputStream(traceFile, true);
            outputStreamWriter = new OutputStreamWriter(tmpOutputStream, "UTF-8");

            // Every written block starts with its own VERSION line, followed by that block's
            // records.
            outputStreamWriter.write("VERSION:" + version + "\n");// All traces are from the same version
            // print trace
            outputStreamWriter.write(getActionTraceString());

            outputStreamWriter.flush();
        } catch (IOException e) {
            FileManagerLog.errorWithTag(TAG, "writeLayoutsToFile. e is " + e.getMessage());
        } catch (Exception e) {
            FileManagerLog.errorWithTag(TAG, "writeLayoutsToFile. e is " + e.getMessage());
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    FileManagerLog.errorWithTag(TAG, "writeTraceToFile error !");
                }
            }
        }
    }

    /**
     * 记录操作
     *
     * @param action    操作名称
     * @param sceneType 页面类型
     */
    public void traceAction(String action, int sceneType, String contentId) {
        // No record is queued at all when isLargeScreenOs is true.
        if (FeatureCompat.isLargeScreenOs()) {
            FileManagerLog.debugWithTag(TAG, "traceAction: is ExpRom not trace");
            return;
        }
        FileManagerLog.debugWithTag(TAG, "traceAction action = " + action + ",sceneType = " + sceneType + ",desId = " + contentId);
        // Without a handler there is no trace thread to run on, so the action is dropped.
        if (context == null || handler == null) {
            return;
        }
        // Null arguments are kept as empty fields so the record still has four pipe-separated
        // columns.
        final String pContentId = (null == contentId) ? "" : contentId;
        final String pAction = (null == action) ? "" : action;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (actionTrace == null) {
                    actionTrace = new StringBuilder();
                }
                if (TextUtils.isEmpty(version)) {
                    version = getAppVersion(context, true, true);
                }

                actionCount++;

                // Record format is time|action|contentId|sceneType. Example: action "open",
                // contentId null and sceneType 3 give "<MM-dd HH:mm:ss.SSS>|open||3".
                actionTrace.append(dateFormat.format(new Date()) + "|" + pAction + "|" + pContentId
                                + "|" + sceneType + "\n");
                // On the 100th record the buffer is written and drained; the drain sets
                // actionCount back to 0.
                if (actionCount >= 100) {
                    writeLayoutsToFile();
                }
            }
        });
    }

    /**
     * 打印当前时刻操作数据
     */
    public void traceAtThisMoment() {
        if (FeatureCompat.isLargeScreenOs()) {
            FileManagerLog.debugWithTag(TAG, "traceAtThisMoment: is ExpRom not trace");
            return;
        }
        FileManagerLog.debugWithTag(TAG, "traceLayoutAtThisMoment");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the file write when no record has been buffered since the last drain.
                    if (actionTrace != null) {
                        writeLayoutsToFile();
                    }
                }
            });
        }
    }
}
