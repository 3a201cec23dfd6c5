/*
 * Displays the grouped rubbish of one WeChatCard as an expandable list in which whole groups and
 * single children can be selected, acting as the ExpandableCleanView of a WechatCleanPresenter.
 * onCreate resolves the card and creates the presenter, and onActivityCreated registers with
 * EventBus, builds the widgets and calls refresh. The presenter answers through setItems,
 * updateCleanButton and setSelectAll. Group and child clicks flip selection through the presenter
 * and then call updateSelectionState, and Span events reach the presenter on the main thread.
 * EventBus registration ends in onDestroy.
 */
package app.clean.fragment;

import app.clean.contract.ExpandableCleanView;
import app.clean.contract.ListCleanPresenter;
import app.clean.model.RubbishItem;
import app.clean.presenter.WechatCleanPresenter;
import app.clean.ui.adapter.ExpandableGroupAdapter;
import app.event.Span;
import app.smart.card.CardItem;
import app.smart.card.WeChatCard;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.view.SpringExpandableListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tmsdk.fg.module.cleanV2.RubbishEntity;

public class GroupCardFragment extends AbstractCardFragment<ListCleanPresenter> implements
        ExpandableCleanView {

    /**
     * Set by newInstance or recovered in onCreate from the SERIAL_NUMBER argument; if both fail,
     * the activity is finished.
     */
    private WeChatCard card;
    /**
     * adapter, listView, layout and cleanButton are assigned only in initViews, so view methods
     * the presenter calls before that do nothing.
     */
    private ExpandableGroupAdapter adapter;
    private SpringExpandableListView listView;
    private SpringRelativeLayout layout;
    private OPButton cleanButton;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem selectAllItem;

    /**
     * Sets the card directly and records its priority as an argument, so that a fragment recreated
     * by the system can look the card up again.
     */
    public static GroupCardFragment newInstance(WeChatCard card) {
        GroupCardFragment fragment = new GroupCardFragment();
        fragment.setCard(card);
        GroupCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    public void setCard(WeChatCard card) {
        this.card = card;
    }

    @Override
    public void setPresenter(@NonNull ListCleanPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * group and children go to the adapter together; nothing is kept if the adapter has not been
     * built yet.
     */
    @Override
    public void setItems(List<RubbishItem> group, List<List<RubbishEntity>> children) {
        if (null != adapter) {
            adapter.setData(group, children);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * true shows the on icon with the unselect title, false shows the off icon with the select
     * title.
     */
    @Override
    public void setSelectAll(boolean selected) {
        if (selectAllItem != null) {
            if (selected) {
                selectAllItem.setIcon(R.drawable.dr_menu_select_on);
                selectAllItem.setTitle(R.string.actions_unselect_text);
            } else {
                selectAllItem.setIcon(R.drawable.dr_menu_select_off);
                selectAllItem.setTitle(R.string.actions_select_text);
            }
        }
    }

    /**
     * The button is enabled or disabled and relabelled with selectedSize formatted by
     * FileOperations.formatSize.
     */
    @Override
    public void updateCleanButton(boolean enabled, long selectedSize) {
        if (cleanButton != null) {
            cleanButton.setEnabled(enabled);
            String clean = getResources().getString(R.string.smart_clean_button_release,
                    FileOperations.formatSize(getViewContext(), selectedSize));
            cleanButton.setText(clean);
        }
    }

    @Override
    public CardItem getCardData() {
        return card;
    }

    /**
     * A null presenter means onCreate already finished the activity for a missing card, so
     * registration and view setup are skipped; initViews runs before refresh so the adapter exists
     * if the presenter calls setItems.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter == null) {
            return;
        }
        EventBus.getDefault().register(this);
        initViews();
        presenter.refresh();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null after the system recreates the fragment, so the card is fetched by its
        // serial number; the cast requires that card to be a WeChatCard.
        if (card == null) {
            card = (WeChatCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }
        if (checkCardNotNull(card, "WeChat card is null, so finish the activity.")) {
            return;
        }
        // The presenter receives this fragment as its view and is kept in the base-class field,
        // which also forwards onPause and onResume.
        setPresenter(new WechatCleanPresenter(this));
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            getActivity().setTitle(card.getTitle(getActivity()));
        }
    }

    /**
     * Stores the select-all entry and resets it to unselected each time the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cleanable_card, menu);
        selectAllItem = menu.findItem(R.id.actionbar_selectall);
        setSelectAll(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_fragment_card_group, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each Span posted to the default EventBus while this fragment is registered reaches the
     * presenter on the main thread; the log prints its first field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Span span) {
        Logger.logInfo("CardEwFragment onEventMainThread called event.type=" + span.first);
        presenter.onEvent(span);
    }

    /**
     * Only the select-all entry is handled here, and the item is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionbar_selectall) {
            presenter.selectAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the expandable list and clean button to the presenter; nothing is built when getView
     * returns null.
     */
    private void initViews() {
        View view = getView();
        if (view != null) {
            ViewHelper.bindDescription(card, view);
            listView = view.findViewById(android.R.id.list);
            cleanButton = view.findViewById(R.id.clean);

            // Removes the default expand/collapse indicator.
            listView.setGroupIndicator(null);
            // The adapter is constructed with the presenter; group and child data come later
            // through setItems.
            adapter = new ExpandableGroupAdapter(getViewContext(), presenter);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(
                    new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
                            // Flips the child's current selection; updateSelectionState follows every toggle.
                            presenter.setChildSelected(groupPosition, childPosition,
                                    !presenter.isChildSelected(groupPosition, childPosition));
                            presenter.updateSelectionState();
                            // Returning false leaves the child click unconsumed, so
                            // ExpandableListView's default handling still runs.
                            return false;
                        }
                    }
            );
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                        long id) {
                    // Flips the whole group's selection, so a selected group becomes unselected
                    // and the reverse, and then calls updateSelectionState.
                    presenter.setGroupSelected(groupPosition,
                            !presenter.isGroupSelected(groupPosition));
                    presenter.updateSelectionState();
                    // Returning true consumes the click, so tapping a group header toggles its
                    // selection instead of expanding or collapsing it.
                    return true;
                }
            });
            // Disabled until updateCleanButton enables it; a click only asks the presenter to
            // clean.
            cleanButton.setEnabled(false);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.startClean();
                }
            });
            // Initial label with a size of 0.
            updateCleanButton(false, 0L);

            // Kept in a field; the spring layout registers the list as its spring view and
            // provides the overscroll edge-effect factory.
            layout = view.findViewById(R.id.spring_layout);
            layout.addSpringView(android.R.id.list);
            listView.setEdgeEffectFactory(layout.createEdgeEffectFactory());
            // The colour call happens only on Android Q (API 29) or newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listView.setEdgeEffectColor(0xffffff);
            }
        }
    }

    /**
     * The host activity, or null when the fragment is detached.
     */
    public Context getViewContext() {
        return getActivity();
    }
}
