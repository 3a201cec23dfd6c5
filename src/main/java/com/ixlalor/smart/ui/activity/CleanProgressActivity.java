/*
 * Runs a clean through a CleanResultPresenter and shows its progress. onCreate builds the
 * presenter, registers for EventBus, binds views, then hands over the intent and starts the clean.
 * Range events arrive on the main thread and go to the presenter, which reports back through
 * showProgress and showSize. Once the progress view signals its peaceful time, progress updates
 * stop and the screen closes 600 ms later.
 */
package com.ixlalor.smart.ui.activity;

import app.event.Range;
import app.clean.contract.ShareablePresenter;
import app.clean.contract.ShareableView;
import app.clean.presenter.CleanResultPresenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.smart.widget.CleanProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CleanProgressActivity extends BasePresenterActivity<ShareablePresenter> implements ShareableView {

    private TextView garbageSizeView;
    private View stateView1;
    private View stateView2;
    private CleanProgressView progressView;

    /**
     * Set by onPeacefulTime and never cleared. Once it is true, showProgress drops further values.
     */
    private boolean released = false;

    private void onPeacefulTime(CleanProgressView view) {
        released = true;
        finishDelayed();
    }

    private void finishDelayed() {
        new Handler().postDelayed(() -> {
            // Checked again after the 600 ms delay, since the screen may already be closing by
            // then.
            if (!isFinishing()) {
                finish();
            }
        }, 600);

    }

    private void initViews() {
        garbageSizeView = findViewById(R.id.garbage_size);
        stateView1 = findViewById(R.id.state_1);
        stateView2 = findViewById(R.id.state_2);
        progressView = findViewById(R.id.progressView);
        progressView.setViews(stateView1, stateView2);
        progressView.setPeacefulTimeListener(this::onPeacefulTime);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new CleanResultPresenter(this));
        setContentView(R.layout.smart_clean_progress_activity);
        // Registration comes before startClean because EventBus only delivers non-sticky events to
        // subscribers that are registered when the events are posted.
        EventBus.getDefault().register(this);
        initViews();
        presenter.handleIntent(getIntent());
        presenter.startClean();
    }

    @Override
    public void setPresenter(@NonNull ShareablePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregistered first, so no Range event reaches the presenter after it is told the clean
        // is over.
        presenter.postCleanFinished();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressMainThread(Range range) {
        presenter.onEvent(range);
    }

    @Override
    public void showProgress(int progress) {
        if (null != progressView && !released) {
            progressView.setProgress(progress);
        }
    }

    @Override
    public void showSize(long size) {
        if (null != progressView && null != garbageSizeView) {
            garbageSizeView.setText(getString(R.string.smart_clean_released,
                    FileOperations.formatSize(this, size)));
            progressView.setState(4);
        }
    }

    /**
     * Left empty so back presses are ignored. The screen closes itself only through finishDelayed.
     */
    @Override
    public void onBackPressed() {
    }
}
