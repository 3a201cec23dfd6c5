/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common.module.update;

/**
 * The rule update server can't be reached: a check finds no update, and an update of the (empty)
 * list finishes at once.
 */
public class UpdateManager {

    public void check(long scene, ICheckListener listener) {
        if (listener != null) {
            listener.onCheckFinished(new CheckResult());
        }
    }

    public void update(java.util.List<UpdateInfo> updateInfoList, IUpdateListener listener) {
        if (listener != null) {
            listener.onUpdateFinished();
        }
    }
}
