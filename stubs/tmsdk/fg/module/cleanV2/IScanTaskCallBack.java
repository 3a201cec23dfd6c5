/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

public interface IScanTaskCallBack {

    void onScanStarted();

    void onDirectoryChange(String path, int progress);

    void onRubbishFound(RubbishEntity rubbishEntity);

    void onScanCanceled(RubbishHolder holder);

    void onScanError(int error, RubbishHolder holder);

    void onScanFinished(RubbishHolder holder);
}
