/*
 * Declares the calls that open, close and query the file browsing screens as activities or
 * fragments, starting from a path, a list of OTG files or an SD card path, and inherits
 * BrowserCallbacks. The default methods and the static helpers in FileBrowserLauncherDefaults fill
 * in left-out boolean flags and then forward to the full abstract signatures, so an implementer
 * only writes those.
 */
package app.filebrowser;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import filemanager.navigation.BrowserCallbacks;

import java.util.List;

public interface FileBrowserLauncher extends BrowserCallbacks {

    void toFileBrowserActivity(Activity context, String selectedPath, boolean countPath, boolean countSize);

    /** The short call forms; the flags left out default to true, as in FileBrowserLauncherDefaults. */
    default void toFileBrowserActivity(Activity context, String selectedPath) {
        toFileBrowserActivity(context, selectedPath, true, true);
    }

    /**
     * Forwards the given countPath and fixes countSize to true.
     */
    default void toFileBrowserActivity(Activity context, String selectedPath, boolean countPath) {
        toFileBrowserActivity(context, selectedPath, countPath, true);
    }

    void startOtgBrowserFragment(Activity context, List files, boolean countPath, boolean countSize);

    void startSdCardBrowserFragment(Activity context, String selectedPath, boolean countPath);

    void startFileBrowserFragment(Activity context, String selectedPath, boolean countPath, boolean countSize);

    void startFileBrowserActivity(Activity context, String selectedPath, boolean countPath, boolean countSize, boolean exitTouchOutside);

    void startOtgBrowserActivity(Activity context, List files, boolean countPath, boolean countSize);

    Fragment createFragment(Activity activity, int page);

    void closeBrowser(Activity context);

    void openFileBrowser(Activity context, String selectedPath);

    String getDefaultPath(Activity context);

    boolean isBrowserVisible(Activity activity);

    /**
     * Support default parameter calls for Java
     */
    abstract class FileBrowserLauncherDefaults {
        /**
         * maskVar marks which arguments were left out: bit 4 replaces countPath and bit 8 replaces
         * countSize, both with true here, so maskVar 12 opens with both flags true and maskVar 0
         * passes them through unchanged. A non-null marker throws UnsupportedOperationException
         * instead of forwarding.
         */
        public static void toFileBrowserActivity(FileBrowserLauncher launcher, Activity context, String selectedPath, boolean countPath, boolean countSize, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toFileBrowserActivity");
            } else {
                launcher.toFileBrowserActivity(context, selectedPath, (maskVar & 4) != 0 ? true : countPath, (maskVar & 8) != 0 ? true : countSize);
            }
        }

        /**
         * Unlike toFileBrowserActivity, left-out flags here become false: maskVar 4 turns
         * countPath off while keeping the countSize passed in.
         */
        public static void startOtgBrowserFragment(FileBrowserLauncher launcher, Activity context, List files, boolean countPath, boolean countSize, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startOtgBrowserFragment");
            } else {
                launcher.startOtgBrowserFragment(context, files, (maskVar & 4) != 0 ? false : countPath, (maskVar & 8) != 0 ? false : countSize);
            }
        }

        /**
         * Only bit 4 is read, since countPath is the only flag; a set bit forwards false.
         */
        public static void startSdCardBrowserFragment(FileBrowserLauncher launcher, Activity context, String selectedPath, boolean countPath, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startSdCardBrowserFragment");
            } else {
                launcher.startSdCardBrowserFragment(context, selectedPath, (maskVar & 4) != 0 ? false : countPath);
            }
        }

        /**
         * Bits 4 and 8 force countPath and countSize to false, the same rule as the OTG fragment
         * helper.
         */
        public static void startFileBrowserFragment(FileBrowserLauncher launcher, Activity activity, String selectedPath, boolean countPath, boolean countSize, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startFileBrowserFragment");
            } else {
                launcher.startFileBrowserFragment(activity, selectedPath, (maskVar & 4) != 0 ? false : countPath, (maskVar & 8) != 0 ? false : countSize);
            }
        }

        /**
         * A third bit, 0x10, covers exitTouchOutside; maskVar 0x1C, which is 4 plus 8 plus 16,
         * forwards all three flags as false.
         */
        public static void startFileBrowserActivity(FileBrowserLauncher launcher, Activity context, String selectedPath, boolean countPath, boolean countSize, boolean exitTouchOutside, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startFileBrowserActivity");
            } else {
                launcher.startFileBrowserActivity(context, selectedPath, (maskVar & 4) != 0 ? false : countPath, (maskVar & 8) != 0 ? false : countSize, (maskVar & 0x10) != 0 ? false : exitTouchOutside);
            }
        }

        /**
         * Same rule as startOtgBrowserFragment, but forwards to the activity form.
         */
        public static void startOtgBrowserActivity(FileBrowserLauncher launcher, Activity context, List files, boolean countPath, boolean countSize, int maskVar, Object marker) {
            if(marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startOtgBrowserActivity");
            } else {
                launcher.startOtgBrowserActivity(context, files, (maskVar & 4) != 0 ? false : countPath, (maskVar & 8) != 0 ? false : countSize);
            }
        }
    }
}
