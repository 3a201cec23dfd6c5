/*
 * FragmentActivity base class that hands itself to ThemeManager.applyTheme first in onCreate, so
 * that call precedes super.onCreate and everything a subclass does afterwards.
 */
package com.ixlalor.filemanager.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.ixlalor.filemanager.theme.ThemeManager;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(@Nullable Bundle pSavedInstanceState) {
        ThemeManager.applyTheme(this);
        super.onCreate(pSavedInstanceState);
    }
}
