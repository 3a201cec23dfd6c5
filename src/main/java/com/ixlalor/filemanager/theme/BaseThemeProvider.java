/*
 * Resolves a style per activity from a class-keyed map that subclasses fill at construction. When
 * an activity has no entry, it falls back to the provider's app-wide theme.
 */
package com.ixlalor.filemanager.theme;

import android.app.Activity;
import android.util.ArrayMap;

import java.util.Map;

/**
 * The base implement of {@link ThemeProvider}.
 */
public abstract class BaseThemeProvider implements ThemeProvider {
    private final Map<Class<? extends Activity>, Integer> activityThemes = new ArrayMap<>();

    /**
     * Runs before subclass field initializers, so initThemes overrides must not rely on subclass
     * instance fields.
     */
    BaseThemeProvider() {
        initThemes(activityThemes);
    }

    @Override
    public void applyTheme(Activity activity) {
        if (activity == null) {
            return;
        }
        int themeId = 0;
        Class<? extends Activity> activityClass = activity.getClass();
        // Exact class match only: a subclass of a mapped activity gets the app-wide theme, and an
        // entry of 0 counts as no entry.
        if (activityThemes.containsKey(activityClass)) {
            themeId = activityThemes.get(activityClass);
        }
        activity.setTheme(themeId == 0 ? getThemeRes() : themeId);
    }

    /**
     * Init the themes for the activities.
     *
     * @param themes themes
     */
    protected void initThemes(Map<Class<? extends Activity>, Integer> themes) {
    }
}
