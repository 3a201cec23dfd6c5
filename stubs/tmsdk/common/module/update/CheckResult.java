/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.common.module.update;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {

    public List<UpdateInfo> mUpdateInfoList = new ArrayList<>();
}
