/*
 * Drives the less-used app card from the static LessUsedAppCard.lessUsedApps list, whose entries
 * carry their own selected flag and size. The presenter keeps no list of its own. Each recount
 * walks the static list, stores the selected total for startClean and updates the view. The
 * constructor registers this presenter with its view. A null list makes refresh, recounts and
 * toggleSelectAll return without touching the view.
 */
package app.clean.presenter;

import app.smart.card.LessUsedAppCard;
import app.clean.model.AppEntry;
import app.clean.contract.ItemCleanPresenter;
import app.clean.contract.ItemCleanView;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.ixlalor.filemanager.R;
import com.ixlalor.smart.ui.activity.CleanProgressActivity;
import com.ixlalor.smart.ui.util.IntentSerialNumber;
import com.ixlalor.smart.ui.util.Preconditions;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.Iterator;
import java.util.List;

/**
 * 应用无用及不常用的卡片Presenter
 */
public class LessUseCardPresenter implements ItemCleanPresenter {

    private ItemCleanView view;
    private long totalSize = 0;

    public LessUseCardPresenter(@NonNull ItemCleanView view) {
        Preconditions.requireNonNull(view);
        this.view = view;
        this.view.setPresenter(this);
    }

    /**
     * 点击清理选中app的回调
     */
    @Override
    public void startClean() {
        // totalSize is read when the confirm callback runs.
        if (view.getContext() != null) {
            ViewHelper.confirmThen(view.getContext(), R.string.mart_less_use_clean_message, () -> {
                Intent intent = new Intent(view.getContext(), CleanProgressActivity.class);
                intent.putExtra("clean_type", 112);
                intent.putExtra("total_clean_size", totalSize);
                IntentSerialNumber.setSerialNumber(intent, view.getCardData());
                view.getContext().startActivity(intent);
                if (view.getContext() instanceof Activity) {
                    ((Activity) view.getContext()).finish();
                }
            });
        }
    }

    /**
     * 更新选中item的回调
     */
    @Override
    public void setSelectedItem(AppEntry entry) {
        // Recounts the whole list rather than the given entry, without calling finishClean.
        setSelectAll(false);
    }

    /**
     * 统计选中项，刷新清理按钮和全选状态
     *
     * @param finish 是否先调用 view.finishClean()
     */
    @Override
    public void setSelectAll(boolean finish) {
        List<AppEntry> apps = LessUsedAppCard.lessUsedApps;
        if (apps == null) {
            return;
        }
        long totalSize = 0;
        boolean hasChildSelected = false;
        // select starts true, so an empty list reports everything selected, unlike the other card
        // presenters. Example: sizes 30 (selected) and 20 (not) give total 30, the button enabled,
        // and select false.
        boolean select = true;
        for (AppEntry entry : apps) {
            if (entry.selected) {
                totalSize += entry.size;
                hasChildSelected = true;
            } else {
                select = false;
            }
        }

        // The local total shadows the field and is copied here so that startClean sends it.
        this.totalSize = totalSize;
        if (finish) {
            view.finishClean();
        }
        view.updateCleanButton(hasChildSelected, this.totalSize);
        view.setSelectAll(select);
    }

    /**
     * APP无用及不常用列表刷新回调
     */
    @Override
    public void refresh() {
        List<AppEntry> apps = LessUsedAppCard.lessUsedApps;
        if (apps == null) {
            return;
        }
        // Only clears the flags. The view is not updated until the next recount.
        for (AppEntry entry : apps) {
            entry.selected = false;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * 全选/取消全选回调
     */
    @Override
    public void toggleSelectAll() {
        if (LessUsedAppCard.lessUsedApps == null) {
            return;
        }
        // Example: with two of three apps selected, isAllSelected is false, so all three become
        // selected and the recount reports select true. An empty list counts as all selected, so
        // it still reports select true.
        boolean newSelectStatus = !isAllSelected();
        Iterator<AppEntry> iterator = LessUsedAppCard.lessUsedApps.iterator();
        while (iterator.hasNext()) {
            AppEntry entry = iterator.next();
            entry.selected = newSelectStatus;
        }
        // Passing true makes the recount call view.finishClean before updating the button.
        setSelectAll(true);
    }

    public boolean isAllSelected() {
        List<AppEntry> apps = LessUsedAppCard.lessUsedApps;
        // A null list counts as all selected.
        if (apps == null) {
            return true;
        }
        for (AppEntry entry : apps) {
            if (!entry.selected) {
                return false;
            }
        }
        //已全选
        return true;
    }
}
