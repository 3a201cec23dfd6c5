package com.fenrenia.oaps.api.host.callback;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

/**
 * A callback the app registers with CallbackProvider under a key ("add"); a trusted app store
 * later runs it through the provider ("invoke") with the bundle it sends.
 */
public interface IHostCallback extends Serializable {
    void callback(Context context, Bundle bundle);
}
