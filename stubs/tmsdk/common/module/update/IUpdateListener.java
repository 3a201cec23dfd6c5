/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common.module.update;

public interface IUpdateListener {

    void onProgressChanged(UpdateInfo updateInfo, int progress);

    void onUpdateCanceled();

    void onUpdateEvent(UpdateInfo updateInfo, int event);

    void onUpdateFinished();
}
