/*
 * Declares one lookup that returns the cached devices matching the options in a Bundle.
 */
package com.oplus.onet;

import android.os.Bundle;

import java.util.List;

public interface CachedDeviceProvider {
    List getCachedDevices(Bundle bundle);
}
