package com.oplus.backup.sdk.common.host;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): the engine's settings
 * a plugin is created with, here the folders a backup is written to and a restore read from.
 */
public class BREngineConfig {
    private final String backupRootPath;
    private final String restoreRootPath;

    public BREngineConfig(String backupRootPath, String restoreRootPath) {
        this.backupRootPath = backupRootPath;
        this.restoreRootPath = restoreRootPath;
    }

    public String getBackupRootPath() {
        return backupRootPath;
    }

    public String getRestoreRootPath() {
        return restoreRootPath;
    }
}
