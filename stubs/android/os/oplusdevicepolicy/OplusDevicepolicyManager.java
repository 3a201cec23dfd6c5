package android.os.oplusdevicepolicy;

/**
 * Stand-in for the vendor framework's device policy manager (android.os.oplusdevicepolicy), which
 * can't be had. A stock device carries no customized policy, so every value reads as its default.
 */
public class OplusDevicepolicyManager {
    private static final OplusDevicepolicyManager INSTANCE = new OplusDevicepolicyManager();

    public static OplusDevicepolicyManager getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String name, int type, boolean defValue) {
        return defValue;
    }
}
