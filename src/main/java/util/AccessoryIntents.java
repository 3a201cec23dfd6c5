/*
 * Builds the broadcast intent that asks the given package to register as an accessory agent. It
 * reaches the package even while it is stopped and replaces any pending copy.
 */
package util;

import android.content.Intent;

public abstract class AccessoryIntents {
    public static Intent createRegisterAgentIntent(String agentPkg) {
        Intent registerIntent = new Intent("com.heytap.accessory.action.REGISTER_AGENT");
        registerIntent.setPackage(agentPkg);
        registerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        registerIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        return registerIntent;
    }

}
