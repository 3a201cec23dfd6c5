/*
 * Fragment that hosts the card list and drives its refreshes. A swipe, refreshCards or a usage
 * access check leads to presenter.showResult, but only once FilemanagerApplication.initialized is
 * true. Results come back as EventBus events on the main thread: an Offset of type 1 rebinds every
 * card and type 2 hides the refresh indicator. An Index removes a card and re-sorts the list after
 * the removal animation, and a Marker starts the usage access check. The StorageDetailView methods
 * are forwarded to the statistics card view that CardView registers through setListener. When the
 * fragment is first shown, it runs either the permission dialog or the usage access check, and the
 * usage access check ends in a refresh.
 */
package app.data;

import app.smart.card.CardItem;
import app.clean.contract.ResultPresenter;
import app.clean.contract.ResultView;
import app.clean.fragment.AbstractCardFragment;
import app.clean.presenter.CardCleanPresenter;
import app.event.Index;
import app.event.Limit;
import app.event.Marker;
import app.event.Offset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixlalor.filemanager.FilemanagerApplication;
import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.StorageVolume2;
import com.ixlalor.filemanager.selection.LoadStateCache;
import com.ixlalor.filemanager.storagedetail.StorageDetailView;
import com.ixlalor.filemanager.task.LoadRootsTask;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.app.GestureBarApplication;
import com.ixlalor.lib.app.ThemedAlertDialog;
import com.ixlalor.smart.service.CardMaker;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.AppConstants;
import com.ixlalor.smart.ui.util.PermissionDialogs;
import com.ixlalor.smart.ui.util.SystemInfoUtils;
import com.ixlalor.smart.widget.CardSpacingDecoration;
import com.ixlalor.smart.widget.StatisticsCardView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProposalFragment extends AbstractCardFragment<ResultPresenter> implements ResultView, StorageDetailView {
    /**
     * The statistics card's view, registered by CardView when that card is bound. While it is
     * null, the forwarded StorageDetailView calls do nothing.
     */
    private StorageDetailView listener;
    public RecyclerView cardList;

    private SwipeRefreshLayout swipeLayout;

    private SpringRelativeLayout springLayout;


    /**
     * Bundle key for needRefresh. onSaveInstanceState always stores true under it, so a recreated
     * fragment refreshes its cards in onActivityCreated.
     */
    private static String needRefreshKey = "need_refresh";

    /**
     * Stays true until checkPermissionOnShow runs while an activity is attached, so the permission
     * or usage check happens once.
     */
    private boolean needsCardCheck = true;
    private boolean needRefresh = false;

    /**
     * Set when the user goes to the usage access settings screen. onResume then refreshes the
     * cards and clears the flag.
     */
    private boolean usageAccessReturned = false;

    private CardView cardAdapter;

    /**
     * 初始化views
     * @param view View
     */
    private void initViews(View view) {
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setColorSchemeResources(AppConstants.HOLO_COLORS);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // If the application is not initialized, the indicator that the swipe started is
                // turned off at once and a toast is shown.
                if (FilemanagerApplication.initialized) {
                    // Each storage authority whose roots are not cached yet gets a LoadRootsTask
                    // on the background executor. Its callback refreshes the statistics card only
                    // for the external storage authority, and only while that card is an attached
                    // child of the list.
                    for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
                        if (!LoadStateCache.getInstance().isLoaded(authority)) {
                            Logger.logInfo("Root Cache has not loaded. ");
                            new LoadRootsTask(GestureBarApplication.getAppContext(),
                                    (authority1, list) -> {
                                        if (findStatisticsCard() != null && "com.android.externalstorage.documents".equals(authority1)) {
                                            Logger.logInfo("OnLoaded, update the StatisticsCardView");
                                            findStatisticsCard().refresh();
                                        }
                                    }, authority).executeOnExecutor(FilemanagerApplication.backgroundExecutor);
                        }
                    }
                    // Results are requested without waiting for the root loads. The indicator
                    // stays on until an Offset event of type 2 arrives.
                    presenter.showResult();
                } else {
                    swipeLayout.setRefreshing(false);
                    showInitFailed();
                }
            }
        });
        Logger.logInfo("ProposalFragment mSwipeLayout init");

        cardList = (RecyclerView) view.findViewById(R.id.card_list);

        cardList.setLayoutManager(new LinearLayoutManager(getContext()));
        cardList.addItemDecoration(new CardSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.smart_card_decoration_width)));
        cardAdapter = new CardView(this);
        cardList.setAdapter(cardAdapter);
        springLayout = (SpringRelativeLayout) view.findViewById(R.id.spring_layout);
        springLayout.addSpringView(R.id.card_list);
        // Overscroll on the list is drawn by the spring layout, which registered the list's id
        // just above.
        cardList.setEdgeEffectFactory(springLayout.createEdgeEffectFactory());
    }


    private void openUsageAccessSettings() {
        Intent usageSettings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(usageSettings);
    }

    private void showInitFailed() {
        Toast.makeText(getActivity(), "TMS initialization failed!", Toast.LENGTH_SHORT).show();
    }

    private void refreshCards() {
        if (FilemanagerApplication.initialized) {
            Logger.logInfo("ProposalFragment mSwipeLayout setRefreshing(true)");
            // The indicator is shown here because no swipe started it. An Offset event of type 2
            // clears it.
            swipeLayout.setRefreshing(true);
            presenter.showResult();
        } else {
            showInitFailed();
        }
    }

    private void checkUsageAccess() {
        final Context context = getContext();
        // A missing permission with a non-null context shows the dialog. A null context or a
        // granted permission goes straight to refreshCards.
        if (context != null && !SystemInfoUtils.hasUsageStatsPermission(context)) {
            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(R.string.smart_permission_usage_access_title);
            builder.setMessage(R.string.smart_permission_usage_access_message);
            // This button marks usageAccessReturned before opening the settings screen, so the
            // refresh happens in onResume when the user comes back.
            builder.setNegativeButton(context.getString(R.string.smart_permission_usage_access_okay),
                    (dialog, which) -> {
                        usageAccessReturned = true;
                        openUsageAccessSettings();
                    });


            builder.setPositiveButton(context.getString(R.string.smart_permission_usage_access_cancel),
                    (dialog, which) -> refreshCards());
            // The dialog cannot be dismissed, so the user must press a button. Either button leads
            // to a refresh, at once or on return from settings.
            builder.setCancelable(false);
            builder.createAndShow();
        } else {
            refreshCards();
        }
    }


    public Context getContext2() {
        return getActivity();
    }

    @Override
    public void setPresenter(@NonNull ResultPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bindViews(View view) {

        if (null != listener) {
            listener.bindViews(view);
        }
    }

    public void setListener(StorageDetailView listener) {
        this.listener = listener;
    }

    @Override
    public void updateVolumes(List<StorageVolume2> storageVolumes) {
        if (null != listener) {
            listener.updateVolumes(storageVolumes);
        }
    }

    @Override
    public void refresh() {
        if (null != listener) {
            listener.refresh();
        }
    }

    @Override
    public void finishPage() {
        // Rebinds every position from CardManager's current list.
        cardAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupClickListeners() {
        if (null != listener) {
            listener.setupClickListeners();
        }
    }

    public boolean stopEditMode() {
        if(cardAdapter != null) {
            // Returns false before onCreateView has created the adapter. Otherwise it leaves edit
            // mode on the cards of the shared CardManager.
            return cardAdapter.exitEditMode();
        }
        return false;
    }


    public StatisticsCardView findStatisticsCard() {

        if (cardList != null) {
            // Only views currently attached as children are searched. A statistics card that is
            // not attached gives null, and callers then skip its refresh.
            int childCount = cardList.getChildCount();
            for (int i = 0; i <childCount; i++) {
                View child = cardList.getChildAt(i);
                if (child instanceof StatisticsCardView) {
                    return (StatisticsCardView) child;
                }
            }
        }
        return null;
    }

    /**
     * Runs the permission or usage access check once, the first time the page is shown.
     */
    public void checkPermissionOnShow() {
        // The flag is cleared only when an activity is present, so a call made while detached
        // leaves the check for the next time the page is shown.
        if (getActivity() != null && needsCardCheck) {
            // When a permission is missing, only the request dialog is shown here; the usage
            // access check and the refresh do not run on this pass.
            if (PermissionDialogs.isPermissionMissing(getActivity())) {
                PermissionDialogs.showRequestDialogNotifying(getActivity());
            } else {
                checkUsageAccess();
            }
            needsCardCheck = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the event handlers below stay active
        // until the fragment is destroyed.
        EventBus.getDefault().register(this);
        // needRefresh can only be true when the fragment was restored from saved state, as read in
        // onCreate.
        if (needRefresh) {
            refreshCards();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshCards and the swipe handler call presenter.showResult. Within this class the
        // presenter field is only assigned in setPresenter.
        new CardCleanPresenter(this);
        if (savedInstanceState != null) {
            // Defaults to false when the bundle lacks the key.
            needRefresh = savedInstanceState.getBoolean(needRefreshKey, false);
            Logger.logInfo("ProposalFragment->needRefresh=" + needRefresh);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout's root view is not attached and its layout params are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.smart_proposal_frament, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Tells the card maker to cancel any scan and drops the removable cards from the shared
        // manager, so they do not outlive this page.
        CardMaker.sendCancelScan(getContext2());
        CardManager.getInstance().clearRemovableCards();

    }

    /**
     * handle causes that remove Card
     * @param index Index
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Index index) {
        Logger.logInfo("ProposalFragment CardCleanEvent");
        int action = index.value;
        // The Index value is a card id. An id the manager does not know is ignored.
        CardItem card = CardManager.getInstance().findCardById(action);
        if (card != null) {
            cardAdapter.onCardClose(card);

            RecyclerView.ItemAnimator itemAnimator = cardList.getItemAnimator();
            // The re-sort waits until the remove animation has played out, plus 100 ms. For
            // example, with a 120 ms add duration and a 250 ms move duration it runs after 470 ms.
            long delayed = itemAnimator.getAddDuration() + itemAnimator.getMoveDuration();
            // This handler runs on the main thread, because of ThreadMode.MAIN, so the delayed
            // rebind is posted to the main looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The default card is toggled and the list re-sorted before the full rebind,
                    // so the adapter reads the final order.
                    CardManager.getInstance().toggleDefaultCard();
                    CardManager.getInstance().sortCards();
                    cardAdapter.notifyDataSetChanged();
                }
            }, delayed + 100);
        }
    }

    /**
     * Type 1 reloads the cards, type 2 stops the refresh indicator.
     * @param offset scan event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Offset offset) {
        Logger.logInfo("ProposalFragment CardScanEvent type=" + offset.value);
        int type = offset.value;
        // Types other than 1 and 2 are only logged.
        if (type == 1) {
            finishPage();
        } else if(type == 2) {
            Logger.logInfo("ProposalFragment mSwipeLayout setRefreshing(false)");
            swipeLayout.setRefreshing(false);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Limit limit) {
        // This event is only logged.
        Logger.logInfo("ProposalFragment CleanupStateChangeEvent state=" + limit.value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Marker marker) {
        Logger.logInfo("ProposalFragment StartRefreshEvent state");
        // This leads to a refresh, either right away or after the user returns from the usage
        // access settings.
        checkUsageAccess();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Coming back into view runs the one-time permission check, which is guarded by
            // needsCardCheck.
            checkPermissionOnShow();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forwards to the statistics card view if one is bound, so its numbers are current
        // whenever the page resumes.
        refresh();
        if (usageAccessReturned) {
            refreshCards();
            // Cleared after use, so later resumes do not refresh again.
            usageAccessReturned = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written as true whatever the current state, so every restore triggers a refresh.
        outState.putBoolean(needRefreshKey, true);
    }
}
