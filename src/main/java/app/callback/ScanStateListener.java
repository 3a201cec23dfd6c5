/*
 * Receives scan and refresh state: the scan-mode icon, the refreshing flag, the scan result with
 * counts, and the loading and empty display flags. The nested helper lets callers omit isScanning,
 * which then defaults to true.
 */
package app.callback;

import java.util.ArrayList;

public interface ScanStateListener {

  void refreshScanModeItemIcon(boolean isScanning);

  void onRefreshingChanged(boolean isRefreshing);

  void onScanFinished(boolean hasResult, int totalCount, int progress, ArrayList items);

  void onDisplayStateChanged(boolean showLoading, boolean showEmpty);

  abstract class DefaultImpls {

    // Bit 0 of mask set means the caller left isScanning at its default value (true).
    public static void refreshScanModeItemIcon$default(ScanStateListener listener, boolean isScanning, int mask, Object handler) {
      // A non-null handler marks a super call that passes default arguments, and such a call is
      // rejected.
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: refreshScanModeItemIcon");
      }
      listener.refreshScanModeItemIcon((mask & 1) != 0 ? true : isScanning);
    }
  }
}
