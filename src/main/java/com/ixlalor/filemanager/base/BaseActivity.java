/*
 * Activity base class that runs ThemeManager.applyTheme on itself before super.onCreate, so the
 * theme step comes ahead of any creation work.
 */
package com.ixlalor.filemanager.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixlalor.filemanager.theme.ThemeManager;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle pSavedInstanceState) {
        ThemeManager.applyTheme(this);
        super.onCreate(pSavedInstanceState);
    }
}
