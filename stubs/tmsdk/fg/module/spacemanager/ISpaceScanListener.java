/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.spacemanager;

public interface ISpaceScanListener {

    void onStart();

    void onProgressChanged(int progress);

    void onFound(Object found);

    void onFinish(int result, Object result2);

    void onCancelFinished();
}
