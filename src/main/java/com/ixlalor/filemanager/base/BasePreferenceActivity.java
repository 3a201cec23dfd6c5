/*
 * PreferenceActivity base class whose onCreate passes itself to ThemeManager.applyTheme before
 * super.onCreate, so the theme call happens before the preference screen is built.
 */
package com.ixlalor.filemanager.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixlalor.filemanager.theme.ThemeManager;
import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(@Nullable Bundle pSavedInstanceState) {
        ThemeManager.applyTheme(this);
        super.onCreate(pSavedInstanceState);
    }
}
