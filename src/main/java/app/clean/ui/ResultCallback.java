package app.clean.ui;

import android.support.annotation.NonNull;

public interface ResultCallback<T> {

    /**
     * presenter is marked NonNull, so callers are expected never to pass null.
     */
    void setPresenter(@NonNull T presenter);

}
