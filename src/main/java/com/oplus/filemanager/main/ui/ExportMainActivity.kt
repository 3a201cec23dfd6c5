package com.oplus.filemanager.main.ui

/**
 * The main screen as the export build starts it (SplashActivity, and MainApi on devices that
 * StorageUtils supports); the same screen as MainActivity.
 */
class ExportMainActivity : MainActivity()
