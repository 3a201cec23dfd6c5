package app.clean.ui;

import android.support.annotation.NonNull;

public interface ResultCallback<T> {

    /**
     * result is marked NonNull, so callers are expected never to pass null.
     */
    void accept(@NonNull T result);

}
