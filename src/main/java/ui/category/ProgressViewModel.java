/*
 * Exposes two LiveData holders to observers: a loading flag and a status value.
 */
package ui.category;

import androidx.lifecycle.MutableLiveData;

import app.filelist.BaseViewModel;

public final class ProgressViewModel extends BaseViewModel {
    public MutableLiveData loading;
    public MutableLiveData status;

    public ProgressViewModel() {
        super();
        // loading starts as false, so observers get a value at once. status starts with no value
        // until something sets or posts one.
        this.loading = new MutableLiveData(Boolean.valueOf(false));
        this.status = new MutableLiveData();
    }

    public final MutableLiveData getLoading() {
        return this.loading;
    }

    public final MutableLiveData getStatus() {
        return this.status;
    }
}
