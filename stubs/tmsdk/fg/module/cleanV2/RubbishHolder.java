/* Stand-in for the tmsdk cleaning SDK (Tencent TMS, not to be had): written from its callers in the second program. */
package tmsdk.fg.module.cleanV2;

import java.util.LinkedHashMap;
import java.util.Map;

/** What a scan found, keyed by description: system rubbish, installed apps' and removed apps' data. */
public class RubbishHolder {

    private final Map<String, RubbishEntity> systemRubbishes = new LinkedHashMap<>();

    private final Map<String, RubbishEntity> installRubbishes = new LinkedHashMap<>();

    private final Map<String, RubbishEntity> unInstallRubbishes = new LinkedHashMap<>();

    public Map<String, RubbishEntity> getmSystemRubbishes() {
        return systemRubbishes;
    }

    public Map<String, RubbishEntity> getmInstallRubbishes() {
        return installRubbishes;
    }

    public Map<String, RubbishEntity> getmUnInstallRubbishes() {
        return unInstallRubbishes;
    }
}
