/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

public interface ICleanTaskCallBack {

    void onCleanStarted();

    void onCleanProcessChange(int progress, String message);

    void onCleanCanceled();

    void onCleanError(int errorCode);

    void onCleanFinished();
}
