package ui.category;

import androidx.lifecycle.t_2;

import app.filelist.BaseViewModel;

public final class ProgressViewModel extends BaseViewModel {
    public t_2 loading;
    public t_2 status;

    /**
     * loading starts as Boolean false, while status is built with no initial argument.
     */
    public ProgressViewModel() {
        super();
        this.loading = new t_2(Boolean.valueOf(false));
        this.status = new t_2();
    }

    public final t_2 getLoading() {
        return this.loading;
    }

    public final t_2 getStatus() {
        return this.status;
    }
}
