/*
 * Holds two shared constant tables: four framework holo color resource ids and a fixed list of
 * package names. Both are plain arrays that any caller can read by index or scan.
 */
package com.ixlalor.smart.ui.util;

public final class AppConstants {
    /**
     * The entries are color resource ids, not ARGB values, so they must be resolved through
     * Resources before they can be drawn with.
     */
    public static final int[] HOLO_COLORS = new int[]{
            android.R.color.holo_blue_light,
            android.R.color.holo_red_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_green_light,
    };

    /**
     * Entries are complete package names, including the bare "android", kept in an array rather
     * than a set, so any membership test is a linear scan comparing whole strings.
     */
    public static final String[] SYSTEM_PACKAGES = new String[]{"android", "android.autoinstalls.config.oneplus", "cn.oneplus.photos", "cn.oneplus.wallet", "com.android.bips", "com.android.bluetooth", "com.android.browser", "com.android.captiveportallogin", "com.android.cellbroadcastreceiver", "com.android.certinstaller", "com.android.chrome", "com.android.companiondevicemanager", "com.android.contacts", "com.android.dialer", "com.android.documentsui", "com.android.egg", "com.android.emergency", "com.android.htmlviewer", "com.android.incallui", "com.android.keychain", "com.android.mms", "com.android.nfc", "com.android.packageinstaller", "com.android.phone", "com.android.printspooler", "com.android.providers.downloads.ui", "com.android.providers.media", "com.android.server.telecom", "com.android.settings", "com.android.settings.intelligence", "com.android.shell", "com.android.stk", "com.android.storagemanager", "com.android.systemui", "com.android.traceur", "com.android.vending", "com.android.vpndialogs", "com.android.wallpaper.livepicker", "com.android.wallpapercropper", "com.android.wallpaperpicker", "com.oem.oemlogkit", "com.ixlalor.account", "com.ixlalor.aod", "com.ixlalor.applocker", "com.ixlalor.appupgrader", "com.ixlalor.backuprestore", "com.ixlalor.bbs", "com.ixlalor.calculator", "com.ixlalor.calendar", "com.ixlalor.camera", "com.ixlalor.card", "com.ixlalor.cloud", "com.ixlalor.deskclock", "com.ixlalor.dirac.simplemanager", "com.ixlalor.faceunlock", "com.ixlalor.factorymode", "com.ixlalor.filemanager", "com.ixlalor.gallery", "com.ixlalor.iconpack.circle", "com.ixlalor.iconpack.h2default", "com.ixlalor.iconpack.h2folio", "com.ixlalor.iconpack.h2light", "com.ixlalor.iconpack.oneplus", "com.ixlalor.iconpack.oneplush2", "com.ixlalor.iconpack.onepluso2", "com.ixlalor.iconpack.square", "com.ixlalor.market", "com.ixlalor.note", "com.ixlalor.opbackup", "com.ixlalor.provision", "com.ixlalor.screenrecord", "com.ixlalor.security", "com.ixlalor.setupwizard", "com.ixlalor.simcontacts", "com.ixlalor.soundrecorder", "com.ixlalor.wifiapsettings", "com.qualcomm.qti.networksetting", "com.qualcomm.qti.simsettings", "com.redteamobile.oneplus.roaming", "com.wdstechnology.android.kryten", "net.oneplus.forums", "net.oneplus.hlauncher", "net.oneplus.launcher", "net.oneplus.wallpaperresources", "net.oneplus.weather", "net.oneplus.widget", "org.codeaurora.bluetooth"};
}
