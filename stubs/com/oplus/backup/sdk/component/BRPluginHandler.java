package com.oplus.backup.sdk.component;

/**
 * Stand-in for the host backup app's SDK (com.oplus.backup.sdk, not served): the host's handle a
 * plugin is created with. The plugins here call nothing on it.
 */
public class BRPluginHandler {
}
