/*
 * Keeps one shared instance, and each getDefault call pushes the given context's configuration
 * into it. A changed size or orientation sets all four LiveData together, with fold status always
 * UNKNOWN; LiveData.setValue requires the main thread.
 */
package com.coui.responsiveui.config;

import android.content.Context;
import android.content.res.Configuration;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Stand-in for the com.coui widget kit's ResponsiveUIConfig: the holder of the current UIConfig, read from the context's configuration.
 */
public class ResponsiveUIConfig {
    private static ResponsiveUIConfig instance;
    private final MutableLiveData<UIConfig> uiConfig = new MutableLiveData<>();
    private final MutableLiveData<UIConfig.Status> uiStatus = new MutableLiveData<>();
    private final MutableLiveData<Integer> uiOrientation = new MutableLiveData<>();
    private final MutableLiveData<UIScreenSize> uiScreenSize = new MutableLiveData<>();

    public static synchronized ResponsiveUIConfig getDefault(Context context) {
        if (instance == null) {
            instance = new ResponsiveUIConfig();
        }
        instance.onUIConfigChanged(context.getResources().getConfiguration());
        return instance;
    }

    /** Tells the observers only of a configuration whose size or orientation differs from the one held. */
    public void onUIConfigChanged(Configuration configuration) {
        int width = configuration.screenWidthDp;
        UIScreenSize held = uiScreenSize.getValue();
        Integer orientation = uiOrientation.getValue();
        if (held != null && held.getWidthDp() == width && held.getHeightDp() == configuration.screenHeightDp
                && orientation != null && orientation == configuration.orientation) {
            return;
        }
        uiConfig.setValue(new UIConfig(UIConfig.Status.UNKNOWN, UIConfig.windowTypeOf(width), width, configuration.screenHeightDp));
        uiStatus.setValue(UIConfig.Status.UNKNOWN);
        uiOrientation.setValue(configuration.orientation);
        uiScreenSize.setValue(new UIScreenSize(width, configuration.screenHeightDp));
    }

    public void onActivityConfigChanged(Configuration configuration) {
        onUIConfigChanged(configuration);
    }

    public LiveData<UIConfig.Status> getUiStatus() {
        return uiStatus;
    }

    public LiveData<Integer> getUiOrientation() {
        return uiOrientation;
    }

    public LiveData<UIScreenSize> getUiScreenSize() {
        return uiScreenSize;
    }

    public LiveData<UIConfig> getUiConfig() {
        return uiConfig;
    }
}
