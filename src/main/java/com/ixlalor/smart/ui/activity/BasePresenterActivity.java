/*
 * Base class for presenter-driven screens. It applies the app theme, then forwards pause and
 * resume to the presenter field that subclasses assign. While that field is null, the forwarding
 * is skipped.
 */
package com.ixlalor.smart.ui.activity;

import app.clean.presenter.CardLifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixlalor.filemanager.theme.ThemeManager;

public abstract class BasePresenterActivity<T extends CardLifecycle> extends Activity {
    protected T presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that inflated views use it.
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();
        }
    }


}
