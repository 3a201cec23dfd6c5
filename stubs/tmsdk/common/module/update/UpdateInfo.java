/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common.module.update;

/** One rule file the update server offers. */
public class UpdateInfo {

    public String fileName;

    public String url;
}
