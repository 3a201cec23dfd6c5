/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

/** Title and description of a group of an app's rubbish. */
public class AppGroupDesc {

    public String mTitle;

    public String mDesc;

    public AppGroupDesc(String title, String desc) {
        mTitle = title;
        mDesc = desc;
    }
}
