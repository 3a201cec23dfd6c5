/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common.module.update;

public interface ICheckListener {

    void onCheckCanceled();

    void onCheckEvent(int event);

    void onCheckFinished(CheckResult checkResult);
}
