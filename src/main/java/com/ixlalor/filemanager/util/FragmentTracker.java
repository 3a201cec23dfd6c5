package com.ixlalor.filemanager.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The fragments whose views are alive; each one untracks itself when its view is destroyed.
 */
public class FragmentTracker {

    private static final Set<Object> LIVE = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<Object, Boolean>()));

    public static void track(Object fragment) {
        LIVE.add(fragment);
    }

    public static void untrack(Object fragment) {
        LIVE.remove(fragment);
    }
}
