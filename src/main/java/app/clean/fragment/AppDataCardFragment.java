/*
 * Displays the app-data rubbish items of one AppDataCard as a list with a clean button and a
 * select-all menu entry, serving as the CardListView of an AppDataCardPresenter. onCreate resolves
 * the card and creates the presenter, onCreateView inflates the layout, and onActivityCreated
 * registers with EventBus, builds the widgets and asks the presenter to load items. From then on
 * the presenter pushes items, button state and select-all state back through the view methods.
 * Clicks, menu selection, EventBus Span events and activity results are forwarded to the
 * presenter. Registration with EventBus is undone in onDestroy.
 */
package app.clean.fragment;

import app.clean.contract.CardListPresenter;
import app.clean.contract.CardListView;
import app.clean.model.RubbishItem;
import app.clean.presenter.AppDataCardPresenter;
import app.clean.ui.adapter.FileListAdapter;
import app.event.Span;
import app.smart.card.AppDataCard;
import app.smart.card.CardItem;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.util.FileOperations;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.view.SpringListView;
import com.ixlalor.filemanager.view.SpringRelativeLayout;
import com.ixlalor.lib.widget.button.OPButton;
import com.ixlalor.smart.service.CardManager;
import com.ixlalor.smart.ui.util.ViewHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppDataCardFragment extends AbstractCardFragment<CardListPresenter>
        implements CardListView {

    /**
     * Set by newInstance, or looked up again in onCreate when the fragment is recreated without
     * it; if it is still null there, the activity is finished.
     */
    private AppDataCard card;
    /**
     * The adapter, list and button are created in initViews and stay null before it runs or when
     * getView returns null, hence the null checks in setItems and updateCleanButton.
     */
    private FileListAdapter adapter;
    private SpringListView listView;
    private OPButton cleanButton;
    /**
     * Assigned in onCreateOptionsMenu; setSelectAll ignores calls made before the menu exists.
     */
    private MenuItem selectAllItem;

    /**
     * Both the field and the serial number are set: the field serves this instance, and the
     * argument lets a recreated instance find the same card.
     */
    public static AppDataCardFragment newInstance(AppDataCard card) {
        AppDataCardFragment fragment = new AppDataCardFragment();
        fragment.setCard(card);
        AppDataCardFragment.putSerialNumber(fragment, card);
        return fragment;
    }

    public void setCard(AppDataCard card) {
        this.card = card;
    }

    @Override
    public void setPresenter(@NonNull CardListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Items that arrive before initViews has built the adapter are dropped, not queued.
     */
    @Override
    public void setItems(List<RubbishItem> items) {
        if (null != adapter) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The icon shows the current state while the title names the opposite action; selected gives
     * the on icon with the unselect text.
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
     * selectedSize is rendered by FileOperations.formatSize into the smart_clean_button_release
     * text; the label changes even when the button is disabled.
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
     * Returns this fragment itself; results of activities it starts with startActivityForResult
     * come back to onActivityResult below.
     */
    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * A null presenter means onCreate found no card and has finished the activity, so nothing is
     * registered or built.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter == null) {
            return;
        }
        // Registration is what lets onEventMainThread receive Span events; onDestroy calls
        // unregister.
        EventBus.getDefault().register(this);
        // initViews needs getView, which is set by now; loadItems comes after it so the adapter
        // already exists when items arrive.
        initViews();
        presenter.loadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for request code 100 trigger refreshView.
        if (requestCode == 100) {
            presenter.refreshView();
        }
    }

    /**
     * On recreation the card field is null because newInstance did not run, so the card is fetched
     * by the SERIAL_NUMBER argument; the cast requires that id to belong to an AppDataCard.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (card == null) {
            card = (AppDataCard) CardManager.getInstance()
                    .findCardById(getArguments().getInt("SERIAL_NUMBER"));
        }
        if (checkCardNotNull(card, "AppData card is null, so finish the activity.")) {
            return;
        }
        // The presenter is built with this fragment as its view, before onActivityCreated calls
        // into it.
        setPresenter(new AppDataCardPresenter(this));
        // Without this the options menu callbacks below are not invoked.
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            getActivity().setTitle(card.getTitle(getActivity()));
        }
    }

    /**
     * Keeps the select-all item and starts it in the unselected look; later presenter calls to
     * setSelectAll update it.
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
        View view = inflater.inflate(R.layout.smart_fragment_card_app_data, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver each Span on the main thread, so presenter.onEvent
     * runs on the UI thread whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Span span) {
        Logger.logInfo("CardAppDataFragment onEventMainThread called event.type=" + span.first);
        presenter.onEvent(span);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select-all calls selectAll; the item is still passed on to the superclass.
        if (item.getItemId() == R.id.actionbar_selectall) {
            presenter.selectAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the widgets once the view exists and wires each user action to the presenter; if
     * getView returns null, nothing is built and the view methods do nothing.
     */
    private void initViews() {
        View view = getView();
        if (view != null) {
            ViewHelper.bindDescription(card, view);
            listView = view.findViewById(android.R.id.list);
            cleanButton = view.findViewById(R.id.clean);

            // The adapter receives the presenter, not the item list; items arrive later through
            // setItems.
            adapter = new FileListAdapter(getViewContext(), presenter);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    presenter.onItemClick(position);
                }
            });

            // Starts disabled and is enabled only through updateCleanButton.
            cleanButton.setEnabled(false);
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.startClean();
                }
            });
            // Shows the disabled label with a formatted size of 0 until the presenter reports a
            // selection.
            updateCleanButton(false, 0L);

            // The spring layout is told which child scrolls and supplies the edge-effect factory
            // used for the list's overscroll.
            SpringRelativeLayout springRelativeLayout = view
                    .findViewById(R.id.spring_directory_layout);
            springRelativeLayout.addSpringView(android.R.id.list);
            listView.setEdgeEffectFactory(springRelativeLayout.createEdgeEffectFactory());
            listView.setOverScrollNested(true);
            // The colour call is limited to Android Q (API 29) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listView.setEdgeEffectColor(0xffffff);
            }
        }
    }

    /**
     * Returns the host activity, which is null while the fragment is not attached.
     */
    public Context getViewContext() {
        return getActivity();
    }
}
