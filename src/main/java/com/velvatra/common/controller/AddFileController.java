/*
 * Drives a full-window popup that lists recent files for selection and hands the chosen ones to a
 * listener. The constructor inflates the content view, and the first showRecentFilePopupWindow
 * call creates the PopupWindow and wires its views, adapter and listeners through
 * initPopWindowView, so setData and the empty-state view only take effect after that first show.
 * Showing dims the host activity's window, while dismissing restores it and, unless resetEnabled
 * is off, clears the selection. refreshPopupWindow rebuilds a visible popup by dismissing and
 * re-showing it on the main-thread handler. onDestroy drops pending handler callbacks before
 * dismissing.
 */
package com.velvatra.common.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.DialogAnimationUtilsKt;

import com.oplus.filemanager.filelabel.controller.AddFileClickListener;
import com.oplus.filemanager.filelabel.controller.AddFileListAdapter;
import com.velvatra.common.BoolRes;
import com.velvatra.common.DimenRes;
import com.velvatra.common.MyApplication;
import com.velvatra.common.R;
import com.velvatra.common.StringRes;
import com.velvatra.common.utils.AppState;
import com.velvatra.common.utils.LogUtils;
import com.velvatra.common.utils.StatusBarUtils;
import com.velvatra.common.utils.WindowUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import app.filelist.FileItem2;

/**
 * 弹出框的逻辑控制器
 * 1. 弹出弹框
 * 2. 选中交互
 * 3. 按钮反馈
 */
public final class AddFileController implements BaseLifeController {

    /**
     * Property references for the three notNull delegates, indexed 0 for context, 1 for lifecycle
     * and 2 for content view; every getter and setter passes the matching entry to its delegate.
     */
    public static final KProperty[] $$delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AddFileController.class, "mContext",
                    "getMContext()Landroid/content/Context;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AddFileController.class, "mLifecycle",
                    "getMLifecycle()Landroidx/lifecycle/Lifecycle;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AddFileController.class, "contentView",
                    "getContentView()Landroid/view/View;", 0))};

    static {
        // Companion holds no members; the instance built here is not kept.
        new Companion(null);
    }

    /**
     * Backed by Delegates.notNull, so reading any of these three before its setter runs throws
     * IllegalStateException; the constructor sets all three before returning.
     */
    public final ReadWriteProperty contentView$delegate;
    public final ReadWriteProperty context$delegate;
    public final ReadWriteProperty lifecycle$delegate;
    /**
     * Built on first getEmptyController call, using the lifecycle already set by the constructor.
     */
    public final Lazy emptyController$delegate;
    
    /**
     * Time of the last accepted refreshPopupWindow call, in milliseconds; starting at 0 lets the
     * first call through the throttle.
     */
    public long lastRefreshTime;
    /**
     * Remembers whether the empty state was last shown, so refreshPopupWindow can re-apply it
     * after re-showing the popup.
     */
    public Boolean emptyVisible = Boolean.FALSE;
    /**
     * Guards showAtLocation so repeated show calls while the popup is up only update the title,
     * animation and dimming; resetRecentFiles sets it back to false on dismiss.
     */
    public Boolean popupShown = Boolean.FALSE;
    /**
     * When false, dismissing keeps the current selection, title and button state;
     * refreshPopupWindow turns it off only for the duration of its own dismiss-and-show.
     */
    public Boolean resetEnabled = Boolean.TRUE;
    /**
     * Title from the latest show call, passed to the select listener as a one-element list when
     * the add button is pressed.
     */
    public String title;
    public TextView titleView;
    public Button addButton;
    public ViewGroup popupLayout;
    public AddFileListAdapter adapter;

    public PopupWindow popupWindow;
    /**
     * Main-looper handler for the delayed refresh and delayed dimming; onDestroy clears every
     * callback posted to it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the controller does not keep the activity alive; each use checks for null
     * before touching its window.
     */
    public WeakReference<Activity> activityRef;
    public AddFileClickListener selectListener;

    public AddFileController(Activity activity, Context context, Lifecycle lifecycle) {
        Delegates delegates = Delegates.INSTANCE;
        this.context$delegate = delegates.notNull();
        this.lifecycle$delegate = delegates.notNull();
        this.contentView$delegate = delegates.notNull();
        // Reads the lifecycle through the static accessor, so it must not be evaluated before
        // setMLifecycle below; laziness guarantees that.
        this.emptyController$delegate = LazyKt.lazy(() -> new FileEmptyController(getMLifecycleOf(this)));
        this.activityRef = new WeakReference<>(activity);
        setMContext(context);
        setMLifecycle(lifecycle);
        LayoutInflater from = LayoutInflater.from(getMContext());
        // Inflated once with no parent and reused by the single PopupWindow created on first show.
        View content = from.inflate(R.layout.add_file_popwindow, null);
        Intrinsics.checkNotNullExpressionValue(content, "inflate(...)");
        setContentView(content);
    }

    /**
     * Dismiss listener: resets selection state, which may be skipped by resetEnabled, then
     * restores the activity window to full opacity to undo the dimming from show.
     */
    public static final void initPopWindowView$lambda$0(AddFileController addFileController) {
        addFileController.resetRecentFiles();
        addFileController.setBackgroundAlpha(1.0f);
    }

    /**
     * Cancel tap only dismisses; the reset and un-dimming happen in the dismiss listener.
     */
    public static final void initPopWindowView$lambda$1(AddFileController addFileController, View view) {
        PopupWindow popupWindow = addFileController.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Add tap: gathers the adapter's files at each selected position, skipping null items, and
     * passes them with the current title to the select listener. The popup is dismissed afterward,
     * so the listener sees the selection before the dismiss listener can clear it.
     */
    public static final void initPopWindowView$lambda$2(AddFileController addFileController, View view) {
        List selectedFiles = new ArrayList();
        ArrayList<String> titles = new ArrayList<>();
        String title = addFileController.title;
        if (title != null) {
            titles.add(title);
        }
        AddFileListAdapter fileSelectAdapter = addFileController.adapter;
        if (fileSelectAdapter != null) {
            List<Integer> selectedPositions = fileSelectAdapter.getSelectedPositions();
            if (selectedPositions != null) {
                for (Integer position : selectedPositions) {
                    AddFileListAdapter fileSource = addFileController.adapter;
                    if (fileSource != null) {
                        List files = fileSource.getFiles();
                        if (files != null) {
                            FileItem2 fileItem = (FileItem2) files.get(position.intValue());
                            if (fileItem != null) {
                                selectedFiles.add(fileItem);
                            }
                        }
                    }
                }
            }
        }
        AddFileClickListener onSelectionConfirmListener = addFileController.selectListener;
        if (onSelectionConfirmListener != null) {
            onSelectionConfirmListener.onAddFileClick(titles, selectedFiles);
        }
        PopupWindow popupWindow = addFileController.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Runs 50 ms after an accepted refresh. resetEnabled is set before dismiss so the dismiss
     * listener reads the caller's choice, for example false keeps the selection across the
     * rebuild. The popup is then shown again without animation or delayed dimming, the empty state
     * is reapplied if it was on, and resetEnabled goes back to true.
     */
    public static final void refreshPopupWindow$lambda$0(AddFileController addFileController, boolean clearRecent, String title) {
        PopupWindow popupWindow = addFileController.popupWindow;
        if (popupWindow != null) {
            popupWindow.setAnimationStyle(

                    R.style.NoAnimation);
        }
        addFileController.resetEnabled = clearRecent;
        PopupWindow popupWindow2 = addFileController.popupWindow;
        if (popupWindow2 != null) {
            popupWindow2.dismiss();
        }
        addFileController.showRecentFilePopupWindow(title, false, false);
        if (Intrinsics.areEqual(addFileController.emptyVisible, Boolean.TRUE)) {
            addFileController.showEmptyState();
        }
        addFileController.resetEnabled = Boolean.TRUE;
    }

    /**
     * Default-argument entry: bit 2 of mask forces delayDim to true and bit 4 forces withAnimation
     * to true. For example, mask 6 shows with both on, while mask 2 uses the passed withAnimation.
     */
    public static void showRecentFilePopupWindow$default(AddFileController addFileController, String title, boolean delayDim, boolean withAnimation, int mask, Object marker) {
        if ((mask & 2) != 0) {
            delayDim = true;
        }
        if ((mask & 4) != 0) {
            withAnimation = true;
        }
        addFileController.showRecentFilePopupWindow(title, delayDim, withAnimation);
    }

    /**
     * Delayed dimming applies only if the popup is still up after 500 ms, so a popup dismissed in
     * that time does not leave the activity dimmed.
     */
    public static final void showRecentFilePopupWindow$lambda$0(AddFileController addFileController) {
        if (addFileController.isPopupShowing()) {
            addFileController.setBackgroundAlpha(0.5f);
        }
    }

    /**
     * Static accessors let the anonymous selection listener in initPopWindowView reach these
     * private-state values through the controller.
     */
    public static final Button getAddButton(AddFileController addFileController) {
        return addFileController.addButton;
    }

    public static final Context getMContextOf(AddFileController addFileController) {
        return addFileController.getMContext();
    }

    public static final Lifecycle getMLifecycleOf(AddFileController addFileController) {
        return addFileController.getMLifecycle();
    }

    public static final TextView getTitleView(AddFileController addFileController) {
        return addFileController.titleView;
    }

    /**
     * Throws if read before setMContext; the constructor sets it first.
     */
    public final Context getMContext() {
        return (Context) this.context$delegate.getValue(this, $$delegatedProperties[0]);
    }

    public final FileEmptyController getEmptyController() {
        return (FileEmptyController) this.emptyController$delegate.getValue();
    }

    public final Lifecycle getMLifecycle() {
        return (Lifecycle) this.lifecycle$delegate.getValue(this, $$delegatedProperties[1]);
    }

    /**
     * False both before the first show, when no PopupWindow exists yet, and after dismissal.
     */
    public final boolean isPopupShowing() {
        PopupWindow popupWindow = this.popupWindow;
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Throttles refreshes: a call within 1000 ms of the last accepted one is logged and dropped.
     * For example, with the last accepted call at 10000, a call at 11000 is dropped because the
     * difference equals 1000, while one at 11001 is accepted and posted.
     */
    public final void refreshPopupWindow(String title, boolean clearRecent) {
        Intrinsics.checkNotNullParameter(title, "title");
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastRefreshTime <= 1000) {
            LogUtils.d("AddFileController", "refreshPopupWindow, refresh too fast");
        } else {
            this.lastRefreshTime = currentTimeMillis;
            mainHandler.postDelayed(() -> refreshPopupWindow$lambda$0(this, clearRecent, title), 50L);
        }
    }

    /**
     * Called on every dismiss. When resetEnabled is true it clears the adapter's selected
     * positions in place, restores the default title and disables the add button; popupShown is
     * cleared either way so the next show positions the popup again.
     */
    public final void resetRecentFiles() {
        if (Intrinsics.areEqual(this.resetEnabled, Boolean.TRUE)) {
            AddFileListAdapter fileSelectAdapter = this.adapter;
            if (fileSelectAdapter != null) {
                List<Integer> selectedPositions = fileSelectAdapter.getSelectedPositions();
                if (selectedPositions != null) {
                    selectedPositions.clear();
                }
            }
            TextView textView = this.titleView;
            if (textView != null) {
                textView.setText(getMContext().getString(StringRes.label_add_recent_file_title));
            }
            Button button = this.addButton;
            if (button != null) {
                button.setEnabled(false);
            }
        }
        this.popupShown = Boolean.FALSE;
    }

    /**
     * Changes the opacity of the whole activity window, 0.5 on show and 1.0 on dismiss. The
     * attributes must be written back with setAttributes for the change to take effect; nothing
     * happens once the activity is gone.
     */
    public final void setBackgroundAlpha(float alpha) {
        LogUtils.d("AddFileController", "backgroundAlpha = " + alpha);
        WeakReference<Activity> weakReference = this.activityRef;
        Activity activity;
        Window window;
        WindowManager.LayoutParams attributes = (weakReference == null || (activity = weakReference.get()) == null || (window = activity.getWindow()) == null) ? null : window.getAttributes();
        if (attributes != null) {
            attributes.alpha = alpha;
        }
        WeakReference<Activity> weakReference2 = this.activityRef;
        Window currentWindow = null;
        if (weakReference2 != null) {
            Activity currentActivity = weakReference2.get();
            if (currentActivity != null) {
                currentWindow = currentActivity.getWindow();
            }
        }
        if (currentWindow != null) {
            currentWindow.setAttributes(attributes);
        }
    }

    public final void setContentView(View view) {
        this.contentView$delegate.setValue(this, $$delegatedProperties[2], view);
    }

    public final void setMContext(Context context) {
        this.context$delegate.setValue(this, $$delegatedProperties[0], context);
    }

    public final void setMLifecycle(Lifecycle lifecycle) {
        this.lifecycle$delegate.setValue(this, $$delegatedProperties[1], lifecycle);
    }

    /**
     * Sizes the popup to the activity's visible frame minus the status bar. For example, a frame
     * from top 0 to bottom 2400 with a 100-pixel status bar gives a height of 2300.
     */
    public final void updatePopupHeight() {
        WeakReference<Activity> weakReference = this.activityRef;
        Activity activity = weakReference != null ? weakReference.get() : null;
        int statusBarHeight = StatusBarUtils.getStatusBarHeight();
        Rect visibleRect = new Rect();
        if (activity != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
        }
        int height = (visibleRect.bottom - visibleRect.top) - statusBarHeight;
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.setHeight(height);
        }
    }

    /**
     * Removing handler callbacks first stops a pending refresh or delayed dim from re-showing or
     * dimming after destruction.
     */
    @Override 
    public void onDestroy() {
        LogUtils.d("AddFileController", "onDestroy");
        mainHandler.removeCallbacksAndMessages(null);
        dismissPopup();
    }

    /**
     * Has no effect before the first show, because the adapter is only created in
     * initPopWindowView. The full notifyDataSetChanged redraws every row after the adapter takes
     * the new list and selection.
     */
    public final void setData(List<FileItem2> data, List<Integer> selectionArray) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(selectionArray, "selectionArray");
        LogUtils.d("AddFileController", "setData");
        AddFileListAdapter fileSelectAdapter = this.adapter;
        if (fileSelectAdapter != null) {
            fileSelectAdapter.setData(data, selectionArray, false, true);
        }
        RecyclerView.Adapter fileSelectAdapter2 = this.adapter;
        if (fileSelectAdapter2 != null) {
            fileSelectAdapter2.notifyDataSetChanged();
        }
    }

    public final void setOnSelectListener(AddFileClickListener listener) {
        this.selectListener = listener;
    }

    /**
     * Gives a vertical offset only in multi-window mode on a device AppState does not treat as
     * special; otherwise it returns 0. A device whose is_tablet resource is true gets dimen_20dp
     * when WindowUtils reports a large screen or portrait, other portrait cases get dimen_10dp,
     * and any remaining landscape case stays at 0.
     */
    public final int getPopupYOffset() {
        WeakReference<Activity> weakReference = this.activityRef;
        Activity activity = weakReference != null ? weakReference.get() : null;
        Resources resources = activity != null ? activity.getResources() : null;
        Boolean bool = resources != null ? resources.getBoolean(BoolRes.is_tablet) : null;
        int offset = 0;
        if (activity != null && activity.isInMultiWindowMode() && !AppState.isSpecialDevice(activity)) {
            if (Intrinsics.areEqual(bool, Boolean.TRUE) && (DialogAnimationUtilsKt.isLargeScreen(activity) || !WindowUtils.isLandscape(activity))) {
                offset = MyApplication.getAppContext().getResources().getDimensionPixelOffset(DimenRes.dimen_20dp);
            } else if (!WindowUtils.isLandscape(activity)) {
                offset = MyApplication.getAppContext().getResources().getDimensionPixelOffset(DimenRes.dimen_10dp);
            }
        }
        return offset;
    }

    /**
     * Clears the flag so a later refreshPopupWindow does not bring the empty view back.
     */
    public final void hideEmptyState() {
        this.emptyVisible = Boolean.FALSE;
        getEmptyController().hideEmptyView();
    }

    /**
     * Must run after popupWindow is assigned, or the dismiss listener below is never installed;
     * showRecentFilePopupWindow creates the window first for this reason. It caches the title,
     * button and layout views used by the other methods and starts with the add button disabled.
     */
    public final void initPopWindowView(View contentView) {
        LogUtils.d("AddFileController", "initPopWindowView");
        View findViewById = contentView.findViewById(R.id.add_file_pop_recycle_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        RecyclerView recyclerView = (RecyclerView) findViewById;
        View findViewById2 = contentView.findViewById(R.id.img_cancel_menu_LinearLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        LinearLayout cancelLayout = (LinearLayout) findViewById2;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getMContext());
        this.titleView = (TextView) contentView.findViewById(R.id.popwindow_title);
        this.addButton = (Button) contentView.findViewById(R.id.btn_add_file);
        this.popupLayout = (ViewGroup) contentView.findViewById(R.id.popupWindow_layout);
        recyclerView.setLayoutManager(layoutManager);
        Context context = getMContext();
        // The adapter stays null if no context is available, and every later adapter use checks
        // for that.
        AddFileListAdapter newAdapter = context == null ? null : new AddFileListAdapter(context, getMLifecycle());
        this.adapter = newAdapter;
        recyclerView.setAdapter(newAdapter);
        Button button5 = this.addButton;
        if (button5 != null) {
            button5.setEnabled(false);
        }
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(() -> initPopWindowView$lambda$0(this));
        }
        cancelLayout.setOnClickListener(view -> initPopWindowView$lambda$1(this, view));
        AddFileListAdapter fileSelectAdapter = this.adapter;
        if (fileSelectAdapter != null) {
            fileSelectAdapter.setAddFileDialog(new AddFileListAdapter.OnSelectionChangedListener() {

                @Override 
                public void onSelectionChanged(List<Integer> list) {
                    Integer numValueOf;
                    if (list != null) {
                        numValueOf = Integer.valueOf(list.size());
                    } else {
                        numValueOf = null;
                    }
                    if (numValueOf != null) {
                        if (numValueOf.intValue() > 0) {
                            TextView textView = AddFileController.getTitleView(AddFileController.this);
                            if (textView != null) {
                                String string = AddFileController.getMContextOf(AddFileController.this)
                                        .getString(StringRes.mark_selected_items_new);
                                String text = String.format(string, Arrays.copyOf(new Object[]{numValueOf}, 1));
                                textView.setText(text);
                            }
                            Button addButton = AddFileController.getAddButton(AddFileController.this);
                            if (addButton != null) {
                                addButton.setEnabled(true);
                            }
                        } else {
                            TextView textView = AddFileController.getTitleView(AddFileController.this);
                            if (textView != null) {
                                textView.setText(AddFileController.getMContextOf(AddFileController.this)
                                        .getString(StringRes.label_add_recent_file_title));
                            }
                            Button addButton2 = AddFileController.getAddButton(AddFileController.this);
                            if (addButton2 != null) {
                                addButton2.setEnabled(false);
                            }
                        }
                    }
                }
            });
        }
        Button button4 = this.addButton;
        if (button4 != null) {
            button4.setOnClickListener(view -> initPopWindowView$lambda$2(this, view));
        }
    }

    public final void dismissPopup() {
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public final View getContentView() {
        return (View) this.contentView$delegate.getValue(this, $$delegatedProperties[2]);
    }

    public final PopupWindow getPopupWindow() {
        return this.popupWindow;
    }

    /**
     * Creates and configures the PopupWindow on first call only; later calls reuse it. The height
     * is recomputed on each call, but showAtLocation anchors to the activity's decor view only
     * while popupShown is false. Dimming happens at once, or after 500 ms when delayDim is set.
     */
    @SuppressLint("ResourceAsColor")
    public final void showRecentFilePopupWindow(String title, boolean delayDim, boolean withAnimation) {
        Intrinsics.checkNotNullParameter(title, "title");
        LogUtils.d("AddFileController", "showRecentFilePopupWindow");
        if (this.popupWindow == null) {
            // Width and height -1 with focusable true; the content view is the one inflated in the
            // constructor.
            this.popupWindow = new PopupWindow(getContentView(), -1, -1, true);
            initPopWindowView(getContentView());
            PopupWindow popupWindow = this.popupWindow;
            if (popupWindow != null) {
                // A background drawable is set together with outside-touchable so taps outside the
                // content can dismiss the popup.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
            }
            PopupWindow popupWindow2 = this.popupWindow;
            if (popupWindow2 != null) {
                popupWindow2.setOutsideTouchable(true);
            }
            PopupWindow popupWindow3 = this.popupWindow;
            if (popupWindow3 != null) {
                popupWindow3.setClippingEnabled(false);
            }
        }
        this.title = title;
        if (withAnimation) {
            PopupWindow existingWindow = this.popupWindow;
            if (existingWindow != null) {
                existingWindow.setAnimationStyle(R.style.PopAnimation);
            }
        } else {
            PopupWindow tempWindow = this.popupWindow;
            if (tempWindow != null) {
                tempWindow.setAnimationStyle(R.style.NoAnimation);
            }
        }
        updatePopupHeight();
        if (Intrinsics.areEqual(this.popupShown, Boolean.FALSE)) {
            PopupWindow existingWindow = this.popupWindow;
            if (existingWindow != null) {
                WeakReference<Activity> weakReference = this.activityRef;
                View decorView = null;
                if (weakReference != null) {
                    Activity activity = weakReference.get();
                    if (activity != null) {
                        Window w = activity.getWindow();
                        if (w != null) {
                            decorView = w.getDecorView();
                        }
                    }
                }
                existingWindow.showAtLocation(decorView, 80, 0, getPopupYOffset());
            }
            this.popupShown = Boolean.TRUE;
        }
        if (delayDim) {
            mainHandler.postDelayed(() -> showRecentFilePopupWindow$lambda$0(this), 500L);
        } else {
            setBackgroundAlpha(0.5f);
        }
    }

    /**
     * Sets the flag even when the activity is gone or the layout is not yet inflated, so a later
     * refresh can still show it. The animated view is added only when both exist, while the title
     * text is set in every case.
     */
    public final void showEmptyState() {
        this.emptyVisible = Boolean.TRUE;
        WeakReference<Activity> weakRefAct = this.activityRef;
        if ((weakRefAct == null ? null : weakRefAct.get()) != null && this.popupLayout != null) {
            FileEmptyController emptyController = getEmptyController();
            WeakReference<Activity> weakRefAct2 = this.activityRef;
            Activity mWeakRefAct = weakRefAct2 != null ? weakRefAct2.get() : null;
            Intrinsics.checkNotNull(mWeakRefAct);
            ViewGroup layout = this.popupLayout;
            Intrinsics.checkNotNull(layout);
            emptyController.showEmptyFileView(mWeakRefAct, layout, "empty_file.json", StringRes.empty_file, true, true);
        }
        getEmptyController().setFileEmptyTitle(StringRes.empty_file);
    }

    /**
     * Companion declares no members; the private-marker constructor only delegates to the
     * no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
