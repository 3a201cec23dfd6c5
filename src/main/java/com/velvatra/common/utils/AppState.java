/*
 * Static helpers for the app's storage and file screens. They read storage capacity and free
 * space, turn file paths into display paths, format dates and sizes, and build size-and-label
 * lines with direction marks for right-to-left locales. The text builders chain together:
 * applyBidiMark wraps sizes, formatFileSize and formatSizeWithContext feed formatSize, and the
 * span builders compute separator offsets from the already-marked text. Click and mode throttling
 * keep their last accepted times in public static fields, so every caller in the process shares
 * one window per click type. Many lookups log failures and return 0, false, an empty string or
 * null instead of throwing.
 */
package com.velvatra.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import color.ColorUtils;
import com.velvatra.common.MyApplication;
import com.velvatra.common.StringRes;
import com.velvatra.common.helper.FileWrapper;
import com.oplus.compat.utils.util.UnSupportedApiVersionException;
import com.oplus.filemanager.dfm.DfmManager;
import com.oplus.wrapper.app.IActivityManager;
import com.oplus.wrapper.os.ServiceManager;
import com.oplus.wrapper.os.UserHandle;
import app.compat.ApiSelector;
import app.compat.FeatureCompat;
import app.compat.StoragePathUtil;
import format.FileSizeFormatter;
import app.helper.PathHelper;
import app.helper.VolumeEnvironment;
import nativeutil.NativeHandleUtils;
import storage2.StorageLocations;
import com.velvatra.common.ColorRes;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

public abstract class AppState {
    /**
     * Times from SystemClock.elapsedRealtime of the last accepted click, one per click channel
     * used by isRepeatClick. Starting at -300 lets the first click pass once the clock reads more
     * than 100 ms.
     */
    public static long lastClickTimeA = -300L;
    public static long lastClickTimeB = -300L;
    public static long lastClickTimeC = -300L;
    /**
     * Last accepted time for isModelChangeTooFast, with the same starting value as the click
     * channels.
     */
    public static long lastModelChangeTime = -300L;
    /**
     * Plain switches read and written through getFlag/setFlag and isEnabled/setEnabled; enabled
     * starts true.
     */
    public static boolean flag;
    public static boolean enabled = true;

    public static ArrayList allPositionsBeforeChange = new ArrayList<>();

    public static ArrayList result = new ArrayList<>();

    public static String getActivityReferrer(Activity activity) {
        // The action never returns null, so toString() always has an object to work on and turns
        // whatever the action returned into the result string.
        return AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                try {
                    // Reads the field mReferrer declared on Activity through reflection;
                    // setAccessible lets the read go ahead even if the field is not public.
                    Class cls = Class.forName("android.app.Activity");
                    Field field = cls.getDeclaredField("mReferrer");
                    field.setAccessible(true);
                    Object referrer = field.get(activity);
                    if (!Objects.isNull(referrer)) return referrer;
                    return "";
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException |
                         IllegalAccessException e) {
                    FileManagerLog.errorWithTagAndThrowable("Utils", "getLauncherPkg error", e);
                    return "";
                } catch (Exception e) {
                    FileManagerLog.errorWithTagAndThrowable("Utils", "getLauncherPkg error", e);
                    return "";
                }
            }
        }).toString();
    }

    public static String formatDate(Context context, Date date) {
        // A null context gives null rather than an empty string, and formatDateFromMillis passes
        // that null on.
        if (context == null) {
            return null;
        }
        // 524288 is DateUtils.FORMAT_ABBREV_ALL, so month and weekday names come out abbreviated.
        return DateUtils.formatDateTime(context, date.getTime(), 524288);
    }

    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return 0;
        }

        // Only direct children of the decor view are scanned. The measured height is 0 until a
        // layout pass has measured the view.
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childAt = viewGroup.getChildAt(i);
                try {
                    // getResourceEntryName throws for ids with no resource entry; the catch below
                    // logs it and the scan moves on to the next child. A bar that is present but
                    // not VISIBLE is skipped, so the method returns 0.
                    if (childAt.getId() != View.NO_ID && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(childAt.getId())) && childAt.getVisibility() == View.VISIBLE) {
                        return childAt.getMeasuredHeight();
                    }
                } catch (Exception e) {
                    FileManagerLog.errorWithTag("Utils", e.getMessage());
                }
            }
        }

        return 0;
    }

    public static String formatDateTimeDefault(Context context, long time) {
        // 131072 is DateUtils.FORMAT_NUMERIC_DATE.
        return DateUtils.formatDateTime(context, time, 131072);
    }

    public static long getAvailableSize(String path) {
        long availableSize = 0;
        try {
            long freeBytes;
            // Paths that StorageUtils treats as DFM are answered by DfmManager instead of StatFs.
            // A null from DfmManager counts as 0 free bytes.
            if (StorageUtils.isDfmPath(path)) {
                Long dfmAvailableSize = DfmManager.getAvailableSize();
                if (dfmAvailableSize != null) {
                    freeBytes = dfmAvailableSize;
                } else {
                    freeBytes = 0;
                }
            } else {
                freeBytes = new StatFs(path).getFreeBytes();
            }
            availableSize = freeBytes;
            FileManagerLog.verboseWithTag("Utils", "getStorageAvailableSize availableSize = " + availableSize);
        } catch (Exception e) {
            FileManagerLog.errorWithTag("Utils", "getStorageAvailableSize exception catch");
            FileManagerLog.errorWithTag("Utils", e.getMessage());
        }
        return availableSize;
    }

    public static long getTotalSize(String path) {
        long totalBytes = 0;
        try {
            // Uses the same source choice as getAvailableSize. On failure the result stays 0 and
            // only a fixed message is logged.
            if (StorageUtils.isDfmPath(path)) {
                Long totalSize = DfmManager.getTotalSize();
                if (totalSize != null) {
                    totalBytes = totalSize;
                }
            } else {
                totalBytes = new StatFs(path).getTotalBytes();
            }
            FileManagerLog.debugWithTag("Utils", "getStorageTotalSize = " + totalBytes);
        } catch (Exception e) {
            FileManagerLog.errorWithTag("Utils", "getStorageTotalSize exception catch");
        }
        return totalBytes;
    }

    public static long getTotalSizeAfterFormat(String path) {
        // On a special ROM the exact byte count is returned; otherwise the count is rounded up to
        // a power-of-two number of decimal gigabytes by getTotalSizeGb.
        boolean isSpecialRom = FeatureCompat.isSpecialRom();
        FileManagerLog.debugWithTag("Utils", "getStorageTotalSizeAfterFormat normal = " + isSpecialRom);
        return isSpecialRom ? getTotalSize(path) : getTotalSizeGb(path);
    }

    public static long getTotalSizeGb(String path) {
        long totalBytes = 0;
        try {
            if (StorageUtils.isDfmPath(path)) {
                Long totalSize = DfmManager.getTotalSize();
                if (totalSize != null) {
                    totalBytes = totalSize;
                }
            } else {
                totalBytes = new StatFs(path).getTotalBytes();
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag("Utils", "getStorageTotalSize exception catch");
            FileManagerLog.errorWithTag("Utils", e.getMessage());
        }
        // Worked example: 118,000,000,000 bytes gives 118 gigabytes, which rounds to 128, so the
        // result is 128,000,000,000. Totals under 1,000,000,000 bytes, including the 0 left by a
        // failure, are returned unchanged.
        long gigabytes = totalBytes / 1000000000;
        return gigabytes < 1 ? totalBytes : ((long) roundUpPowerOfTwo(gigabytes)) * 1000000000;
    }

    public static int roundUpPowerOfTwo(double value) {
        // The exponent is the floor of log2(value) plus one. For 118, log2 is 6.88, which floors
        // to 6, so the result is 2^7 = 128; for 1000 the result is 1024. value must be positive
        // for the logarithm to be meaningful.
        return (int) Math.pow(2.0d, (double) ((int) (Math.log(value) / Math.log(2.0d)) + 1));
    }

    public static String formatTime(Context context, Date date) {
        if (context == null) {
            return null;
        }
        // getTimeFormat follows the context's 12- or 24-hour setting.
        return DateFormat.getTimeFormat(context).format(date);
    }

    public static int getUserId() {
        // ApiSelector picks between UserHandle.myUserId and the native lookup by comparing against
        // Android R. The native path returns -1 when it throws, so callers can receive -1.
        return ApiSelector.selectByVersion(Build.VERSION_CODES.R, 0,
                (Supplier<Integer>) () -> UserHandle.myUserId(),
                (Supplier<Integer>) () -> {
                    try {
                        return NativeHandleUtils.getCurrentUserId();
                    } catch (Exception e) {
                        FileManagerLog.errorWithTag("Utils", "getHandleNative error: " + e);
                        return -1;
                    }
                }
        );
    }

    public static String getVirtualPath(Context context, String path) {
        String virtualPath;
        // A null context or an empty path gives an empty string, not null.
        if (context == null || TextUtils.isEmpty(path)) {
            FileManagerLog.errorWithTag("Utils", "getVirtualPathString context or path is empty");
            return "";
        }
        String internalSdPath = VolumeEnvironment.getInternalSdPath(context);
        String externalSdPath = VolumeEnvironment.getExternalSdPath(context);
        FileManagerLog.verboseWithTag("Utils", "internalPath = " + internalSdPath + ",externalPath = (" + externalSdPath + ")");
        // Both flags are true only when one storage root is a prefix of the other; that case is
        // handled by the final two branches.
        boolean inInternal = path.startsWith(internalSdPath);
        boolean inExternal = false;
        if (!TextUtils.isEmpty(externalSdPath) && path.startsWith(externalSdPath)) {
            inExternal = true;
        }
        boolean isDfmPath = StorageUtils.isDfmPath(path);
        String dfmDeviceName = DfmManager.getDeviceName();
        String dfmMountPath = DfmManager.getMountPath();
        FileManagerLog.verboseWithTag("Utils", "flagI = " + inInternal + ",flagE = " + inExternal + ",flagD = " + isDfmPath);
        if (!inInternal || !inExternal) {
            if (inInternal) {
                // A path under only one root gets that root replaced by its localized label.
                virtualPath = path.replace(internalSdPath, context.getResources().getString(StringRes.string_all_files));
            } else if (inExternal) {
                virtualPath = path.replace(externalSdPath, context.getResources().getString(StringRes.storage_external));
            } else if (isDfmPath) {
                // For a DFM path, the mount path is replaced by the device name when both are
                // known and the path contains the mount path. Otherwise the literal "/mnt/dfs/"
                // text is removed.
                virtualPath = dfmMountPath != null && dfmDeviceName != null && path.contains(dfmMountPath)
                        ? path.replace(dfmMountPath, dfmDeviceName) : null;
                if (dfmMountPath == null || dfmDeviceName == null || !path.contains(dfmMountPath)) {
                    virtualPath = path.replace("/mnt/dfs/", "");
                }
            } else {
                // In media-scan mode, paths under StorageLocations.sdDirectory are returned
                // unchanged.
                if (FeatureCompat.isMediaScan()) {
                    String sdDirectory = StorageLocations.sdDirectory;
                    if (!TextUtils.isEmpty(sdDirectory) && path.startsWith(sdDirectory)) {
                        return path;
                    }
                }
                PathHelper pathHelper = new PathHelper(context);
                // Any other path is made relative to PathHelper's current path by dropping that
                // path's length plus one separator character. The input must therefore be longer
                // than the current path plus one character, or substring throws.
                virtualPath = path.substring(pathHelper.getCurrentPath().length() + 1);
            }
        } else if (internalSdPath.startsWith(externalSdPath)) {
            virtualPath = path.replace(internalSdPath, context.getResources().getString(StringRes.string_all_files));
        } else {
            virtualPath = path.replace(externalSdPath, context.getResources().getString(StringRes.storage_external));
        }
        return virtualPath;
    }

    public static boolean isContainerUser(Context context) {
        try {
            // Any failure, including the class being absent, ends in false, and so does a result
            // that is not a Boolean.
            Class<?> cls = Class.forName("com.thundersoft.security.ContainerManager");
            Object containerManager = cls.getMethod("get", Context.class).invoke(null, context);
            Object isContainerUser = cls.getMethod("isCurrentContainerUser").invoke(containerManager);
            if (isContainerUser instanceof Boolean) {
                return (Boolean) isContainerUser;
            }
        } catch (Exception e) {
            FileManagerLog.errorWithTag("Utils", e.getMessage());
        }
        return false;
    }

    public static boolean isApiAtLeast24() {
        return VersionUtils.getSdkInt() >= 24;
    }


    public static boolean isApiAtLeast27() {
        return VersionUtils.getSdkInt() >= 27;
    }

    /**
     * Uses a strict comparison, so SDK 27 itself returns false, unlike isApiAtLeast27.
     */
    public static boolean isApiAbove27() {
        return VersionUtils.getSdkInt() > 27;
    }

    public static boolean isTargetLanguage(String language) {
        // ApiSelector picks the configuration source by comparing against Android R. Both helpers
        // return null on failure, which the check below turns into false.
        Configuration configuration = ApiSelector.selectByVersion(
                Build.VERSION_CODES.R, 0,
                (Supplier<Configuration>) () -> getActivityConfiguration(),
                (Supplier<Configuration>) () -> getCompatConfiguration()
        );
        if (configuration == null) {
            FileManagerLog.errorWithTag("Utils", "isNeededTargetLanguage config = null");
            return false;
        }
        // The language is lowercased with the default locale and compared with equals. The
        // argument must therefore be non-null and lowercase, such as "ar".
        String localeLanguage = configuration.locale.getLanguage().toLowerCase(Locale.getDefault());
        FileManagerLog.debugWithTag("Utils", "locLanguage = " + localeLanguage);
        return language.equals(localeLanguage);
    }

    public static boolean isDarkMode(Context context) {
        if (context == null) {
            // A null context falls back to the application context.
            context = MyApplication.getContext();
        }
        // 48 is Configuration.UI_MODE_NIGHT_MASK and 32 is UI_MODE_NIGHT_YES, so the result is
        // true only when night mode is on.
        return 32 == (context.getResources().getConfiguration().uiMode & 48);
    }

    public static boolean isRealme() {
        // True only when Build.BRAND equals "oneplus", ignoring case.
        return "oneplus".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isDatabaseOperation(Context context, String path) {
        FileManagerLog.verboseWithTag("Utils", "isOperateDatabase path = " + path);
        if (path == null || context == null) {
            return false;
        }
        StorageUtils storageUtils = StorageUtils.INSTANCE;
        // Types 1 to 4 always count. Type 11 counts only when isOperableDfmPath agrees. Every
        // other type gives false.
        int storageType = storageUtils.getStorageTypeByPath(context, path);
        if (storageType != 1 && storageType != 2 && storageType != 3 && storageType != 4) {
            return storageType == 11 && storageUtils.isOperableDfmPath(path);
        }
        return true;
    }

    public static boolean getFlag() {
        return flag;
    }

    public static boolean isModelChangeTooFast() {
        long now = SystemClock.elapsedRealtime();
        // A rejected call does not move the timestamp. Example: with an accepted call at 1000 ms,
        // a call at 1300 is rejected (300 ≤ 400) and a call at 1450 is accepted (450 > 400).
        if (now - lastModelChangeTime <= 400) {
            FileManagerLog.debugWithTag("Utils", "you ChangeModel too fast");
            return true;
        }
        lastModelChangeTime = now;
        return false;
    }

    public static boolean isFastClick() {
        // Type 0 shares channel C with every type other than 100 and 101.
        return isRepeatClick(0);
    }

    public static boolean isRepeatClick(int clickType) {
        long now = SystemClock.elapsedRealtime();
        // Channel choice: 100 reads lastClickTimeA, 101 reads lastClickTimeB, and every other type
        // reads lastClickTimeC. The same mapping is repeated below when the accepted time is
        // stored.
        long lastClickTime = lastClickTimeC;
        if (clickType != 100) {
            if (clickType == 101) {
                lastClickTime = lastClickTimeB;
            }
        } else {
            lastClickTime = lastClickTimeA;
        }
        // Only an accepted click records its time, so a burst of rapid clicks stays blocked until
        // 400 ms after the last accepted one.
        if (now - lastClickTime <= 400) {
            FileManagerLog.debugWithTag("Utils", "you click too fast " + clickType);
            return true;
        }
        if (clickType != 100) {
            if (clickType != 101) {
                lastClickTimeC = now;
            } else {
                lastClickTimeB = now;
            }
        } else {
            lastClickTimeA = now;
        }
        return false;
    }

    public static boolean isRealmeDevice() {
        return "realme".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isRtl() {
        // Direction comes from the default locale, not from any view or context configuration.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isSpecialDevice(Context context) {
        return VolumeEnvironment.isInternalSdMounted(context);
    }

    public static Configuration getActivityConfiguration() {
        try {
            // A RemoteException from the binder call to the "activity" service gives null.
            return IActivityManager.Stub.asInterface(ServiceManager.getService("activity")).getConfiguration();
        } catch (RemoteException e) {
            FileManagerLog.errorWithTag("Utils", "isNeededTargetLanguage error " + e.getMessage());
            return null;
        }
    }

    public static Configuration getCompatConfiguration() {
        try {
            // An UnSupportedApiVersionException gives null.
            return com.oplus.compat.app.ActivityManagerNative.getConfiguration();
        } catch (UnSupportedApiVersionException e) {
            FileManagerLog.errorWithTag("Utils", "isNeededTargetLanguage " + e.getMessage());
            return null;
        }
    }

    public static String formatFileSize(long size) {
        String formatted;
        // Always uses the application context. A formatter failure gives an empty string, which
        // still receives the marks in right-to-left layouts.
        FileSizeFormatter fileSizeFormatter = new FileSizeFormatter(MyApplication.getContext());
        try {
            formatted = fileSizeFormatter.format(size);
        } catch (Exception e) {
            FileManagerLog.error("byteCountToDisplaySize e:" + e);
            formatted = "";
        }
        return applyBidiMark(formatted, 3);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static String formatSize(long size) {
        // A special ROM uses the full formatter; otherwise the compact formatter is used, which
        // also scales very large sizes.
        return FeatureCompat.isSpecialRom() ? formatFileSize(size) : formatSizeWithContext(MyApplication.getContext(), size);
    }

    public static CharSequence formatSizeAndLabel(Context context, String size, String label) {
        if (label == null || size == null) {
            return "";
        }
        String sizeText = applyBidiMark(size, 3);
        // In right-to-left layouts, a right-to-left mark (U+200F) is placed before the size and
        // before the label so that each segment starts right-to-left.
        String text = isRtl() ? "\u200f" + sizeText + " ｜ \u200f" + label : sizeText + " ｜ " + label;
        SpannableString spannableString = new SpannableString(text);
        // The colour comes from the theme attribute when a context is given; otherwise a fixed
        // application colour is used.
        int color = context != null ? ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary) : MyApplication.getContext().getColor(ColorRes.black_30_percent);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // Index of the bar character. Example: a left-to-right size "5 MB" has its bar at 5; in a
        // right-to-left layout the marked size is 6 long and the leading mark adds one more, so
        // the bar is at 8.
        int separatorIndex = isRtl() ? sizeText.length() + 2 : sizeText.length() + 1;
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so exactly one character is coloured.
        spannableString.setSpan(foregroundColorSpan, separatorIndex, separatorIndex + 1, 33);
        return spannableString;
    }

    public static CharSequence formatSizeAndLabelWithSeparator(Context context, String size, String label, String separator) {
        if (label == null || size == null) {
            return "";
        }
        String sizeText = applyBidiMark(size, 3);
        String text = isRtl() ? "\u200f" + sizeText + separator + "\u200f" + label : sizeText + separator + label;
        SpannableString spannableString = new SpannableString(text);
        int color = context != null ? ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary) : MyApplication.getContext().getColor(ColorRes.black_30_percent);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // Colours the first character of separator, shifted by one in right-to-left layouts for
        // the leading mark. A one-character separator is coloured as a whole.
        int separatorIndex = sizeText.length();
        if (isRtl()) {
            separatorIndex++;
        }
        spannableString.setSpan(foregroundColorSpan, separatorIndex, separatorIndex + 1, 33);
        return spannableString;
    }

    public static void setFlag(boolean value) {
        flag = value;
    }

    public static String formatSizeWithContext(Context context, long size) {
        String formatted;
        if (context != null) {
            FileSizeFormatter fileSizeFormatter = new FileSizeFormatter(context);
            try {
                // Sizes of 999,000,000,000 bytes or more are converted from whole decimal
                // gigabytes to binary bytes before full formatting. Example: 1,000,000,000,000
                // gives 1000 × 1,073,741,824 = 1,073,741,824,000. Integer division drops the
                // remainder, so 999,500,000,000 counts as 999.
                formatted = size >= 999000000000L ? fileSizeFormatter.format(size / 1000000000L * 1073741824L) : fileSizeFormatter.formatCompact(size);
            } catch (Exception e) {
                FileManagerLog.error("byteCountToDisplaySize e:" + e);
                formatted = "";
            }
        } else {
            formatted = "";
        }
        return applyBidiMark(formatted, 3);
    }

    public static Boolean isStorageLow(String path) {
        // 209715200 is 200 × 1024 × 1024. A failed lookup yields 0 and therefore reports low
        // storage.
        return getAvailableSize(path) < 209715200;
    }

    public static int getPercent(long available, long total) {
        if (total == 0) {
            return 0;
        }
        // Returns tenths of a percent used. Example: available 250 and total 1000 gives (750 ×
        // 1000) / 1000 = 750.
        return (int) (((total - available) * 1000) / total);
    }

    public static boolean isAppEnabled(Context context, String packageName) {
        boolean isEnabled = false;
        try {
            int applicationEnabledSetting = context.getPackageManager().getApplicationEnabledSetting(packageName);
            FileManagerLog.debugWithTag("Utils", "checkAppStateEnable state = " + applicationEnabledSetting);
            // 2 is PackageManager.COMPONENT_ENABLED_STATE_DISABLED; every other state counts as
            // enabled. An unknown package throws and is caught below, returning false.
            if (applicationEnabledSetting != 2) {
                isEnabled = true;
            }
            return isEnabled;
        } catch (Exception e) {
            FileManagerLog.errorWithTag("Utils", "checkAppStateEnable error e = " + e.getMessage());
            return false;
        }
    }

    public static String formatLabel(String size, String label) {
        if (label == null || size == null) {
            return "";
        }
        String sizeText = applyBidiMark(size, 3);
        // Plain-string form of formatSizeAndLabel, with no colour span.
        if (!isRtl()) {
            return sizeText + " ｜ " + label;
        }
        return "\u200f" + sizeText + " ｜ \u200f" + label;
    }

    public static String wrapUnderscoresLtr(String text) {
        if (text == null) {
            return null;
        }
        if (isRtl()) {
            // Example: "a_b" becomes LRM + "a" + LRM + "_b" + LRM, where LRM is U+200E, so the
            // underscores keep left-to-right order.
            return "\u200e" + text.replace("_", "\u200e_") + "\u200e";
        }
        return text;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Adds left-to-right marks in RTL layouts: 1 before, 2 after, 3 on both sides.
     */
    public static String applyBidiMark(String text, int position) {
        if (text == null) {
            // Null becomes an empty string, so with position 3 in a right-to-left layout the
            // result is just the two marks.
            text = "";
        }
        if (isRtl()) {
            if (position == 1) {
                text = "\u200e" + text;
            } else if (position == 2) {
                text = text + "\u200e";
            } else if (position == 3) {
                text = "\u200e" + text + "\u200e";
            }
        }
        return text;
    }

    public static String formatRtlPath(String path) {
        if (path == null) {
            return null;
        }
        if (isRtl()) {
            // replaceAll treats "/" as a regex that matches the literal slash. Example: "/a/b"
            // becomes RLM + "/" + RLM + "a/" + RLM + "b".
            return "\u200f" + path.replaceAll("/", "/\u200f");
        }
        return path;
    }

    public static CharSequence buildSizeLabel(String label, String size) {
        if (label == null || size == null) {
            return "";
        }
        String sizeText = applyBidiMark(size, 3);
        // The label comes before the size, the reverse of formatSizeAndLabel. The colour is always
        // the fixed application colour, whatever the theme.
        String text = isRtl() ? "\u200f" + label + " ｜ \u200f" + sizeText : label + " ｜ " + sizeText;
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(MyApplication.getAppContext().getColor(ColorRes.black_30_percent));
        // Same bar offset as formatSizeAndLabel, but measured from the label: label length plus 1,
        // or plus 2 with the leading mark.
        int separatorIndex = isRtl() ? label.length() + 2 : label.length() + 1;
        spannableString.setSpan(foregroundColorSpan, separatorIndex, separatorIndex + 1, 33);
        return spannableString;
    }

    public static String getFileSizeText(FileWrapper fileWrapper) {
        // formatFileSize already adds marks on both sides, so in right-to-left layouts this leaves
        // two marks on each side. Null, missing files and directories give an empty string.
        return fileWrapper == null || !fileWrapper.exists() || fileWrapper.isDirectory() ? "" : applyBidiMark(formatFileSize(fileWrapper.length()), 3);
    }

    public static String getStorageSpaceText(Context context, String path) {
        // The internal storage root uses the rounded total; any other path uses the raw byte
        // count.
        long totalSize = StoragePathUtil.getInternalPath(context).equals(path) ? getTotalSizeAfterFormat(path) : getTotalSize(path);
        return context.getResources().getString(StringRes.storage_space_size, new Object[]{formatSize(getAvailableSize(path)), formatSize(totalSize)});
    }

    public static CharSequence buildFileInfoText(Context context, String label, String versionName, FileWrapper fileWrapper) {
        if (context == null) {
            return "";
        }
        String sizeText = getFileSizeText(fileWrapper);
        // The three-part form is built only when both the size and the version are non-empty.
        // Otherwise the fallback at the end is used.
        if (!TextUtils.isEmpty(sizeText) && !TextUtils.isEmpty(versionName)) {
            boolean rtl = isRtl();
            StringBuilder builder = new StringBuilder();
            // Index of the separator after the label, 0 when there is no label
            int labelSeparator;
            if (!TextUtils.isEmpty(label)) {
                int length = label.length();
                // Example: left-to-right "App ｜ " puts the bar at 4; in a right-to-left layout the
                // leading mark moves it to 5.
                labelSeparator = length + 1;
                if (rtl) {
                    builder.append("\u200f");
                    labelSeparator = length + 2;
                }
                builder.append(label);
                builder.append(" ｜ ");
            } else {
                labelSeparator = 0;
            }
            int labelSeparatorEnd = labelSeparator + 1;
            // The size starts two characters after the label's bar (the bar and a space). Without
            // a label the size starts at 0 and no leading mark is added.
            int sizeStart = labelSeparator > 0 ? labelSeparator + 2 : 0;
            builder.append(sizeText);
            builder.append(" ｜ ");
            // Example: with the label bar at 4, the size starts at 6; a size text 4 long puts its
            // bar at 6 + 5 = 11.
            int sizeSeparator = sizeStart + (sizeText.length() + 1);
            builder.append(context.getResources().getString(StringRes.apk_version_name));
            // In right-to-left layouts, U+202D and U+202C wrap the version so it is laid out
            // left-to-right.
            if (rtl) {
                builder.append("\u202d");
            }
            builder.append(versionName);
            if (rtl) {
                builder.append("\u202c");
            }
            int color = ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary);
            SpannableString spannable = new SpannableString(builder.toString());
            ForegroundColorSpan labelSpan = new ForegroundColorSpan(color);
            ForegroundColorSpan sizeSpan = new ForegroundColorSpan(color);
            if (labelSeparator > 0) {
                spannable.setSpan(labelSpan, labelSeparator, labelSeparatorEnd, 33);
            }
            spannable.setSpan(sizeSpan, sizeSeparator, sizeSeparator + 1, 33);
            return spannable;
        }
        // Fallback: the size with the last-modified date. A null fileWrapper makes the label null,
        // which gives an empty string.
        return formatSizeAndLabel(context, sizeText, fileWrapper == null ? null : formatDateTimeShort(context, fileWrapper.lastModified()));
    }

    public static CharSequence buildInfoText(Context context, String name, String typeLabel, String version) {
        if (context == null) {
            return "";
        }
        boolean rtl = isRtl();
        StringBuilder builder = new StringBuilder();
        int spanStart;
        int currentPos;

        if (!TextUtils.isEmpty(name)) {
            int length = name.length();
            // Same offset rule as buildFileInfoText: name length plus 1, or plus 2 with the
            // leading mark.
            spanStart = length + 1;
            if (rtl) {
                builder.append("\u200F");
                spanStart = length + 2;
            }
            builder.append(name);
            builder.append(" ｜ ");
            currentPos = spanStart + 1;
        } else {
            spanStart = 0;
            currentPos = 0;
        }

        if (!TextUtils.isEmpty(typeLabel)) {
            builder.append(typeLabel);
            builder.append(" ｜ ");
            // Example: name "A" left-to-right puts its bar at 2; type label "APK" then gives 4 + 3
            // + 1 = 8, the index of the second bar.
            currentPos = (spanStart > 0 ? spanStart + 2 : 0) + typeLabel.length() + 1;
        }

        if (!TextUtils.isEmpty(version)) {
            builder.append(context.getResources().getString(StringRes.apk_version_name));
            if (rtl) {
                builder.append("\u202d");
            }
            builder.append(version);
            if (rtl) {
                builder.append("\u202c");
            }
        }

        int color = ColorUtils.getAttrColor(context, ColorRes.couiColorLabelTertiary);
        SpannableString spannable = new SpannableString(builder.toString());
        ForegroundColorSpan primarySpan = new ForegroundColorSpan(color);
        ForegroundColorSpan secondarySpan = new ForegroundColorSpan(color);
        if (spanStart > 0) {
            spannable.setSpan(primarySpan, spanStart, spanStart + 1, 33);
        }
        // This span is always set. When typeLabel is empty, it falls at spanStart + 1, or at 0
        // when there is no name.
        spannable.setSpan(secondarySpan, currentPos, currentPos + 1, 33);
        return spannable;
    }

    public static int getBatteryLevel() {
        Intent intent = AndroidCompatUtils.registerReceiverCompat(MyApplication.getContext(), null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), true);
        // When the extras are absent, the -1 defaults fail the positive check below.
        int level = IntentUtils.getIntExtra(intent, "level", -1);
        int scale = IntentUtils.getIntExtra(intent, "scale", -1);
        int batteryLeft = 0;
        if (level > 0 && scale > 0) {
            // Example: level 45 with scale 50 gives 90. A level of 0 or a missing value gives 0.
            batteryLeft = (level * 100) / scale;
        }
        FileManagerLog.verboseWithTag("Utils", "getBatteryLeft batteryLeft: " + batteryLeft);
        return batteryLeft;
    }

    public static String formatDateShort(Date date) {
        // Style 3 is the ICU SHORT date style, using the default locale rather than any context.
        return android.icu.text.DateFormat.getDateInstance(3).format(date);
    }

    public static String formatDateAndTime(Context context, long time) {
        Date date = new Date(time);
        return formatDateShort(date) + " " + formatTime(context, date);
    }

    public static String formatDateTimeFull(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The date part comes from formatDateTimeShort and the time part from the context's time
        // format.
        return formatDateTimeShort(context, time) + " " + formatTime(context, calendar.getTime());
    }

    public static String formatDateTimeShort(Context context, long time) {
        // 16 is DateUtils.FORMAT_SHOW_DATE.
        return DateUtils.formatDateTime(context, time, 16);
    }

    public static String formatDateFromMillis(Context context, long time) {
        return formatDate(context, new Date(time));
    }
}
